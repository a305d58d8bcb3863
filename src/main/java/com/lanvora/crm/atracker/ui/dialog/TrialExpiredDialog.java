/*
 * Tells the user the current license is no longer valid and lets them ask the licensing server to
 * resync. The constructor rejects a null or still-valid license and picks purchased or trial
 * texts. The check button registers this dialog for new-license and sync-failure callbacks, and
 * both callbacks post their work to the main looper before touching views. When a sync yields a
 * valid license, the dialog sets the resolved flag and dismisses itself; callers read the flag
 * through isIssueResolved.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.licensing.License;
import com.lanvora.crm.atracker.licensing.LicenseManager;
import com.lanvora.crm.atracker.licensing.LicenseType;
import com.lanvora.crm.atracker.listener.LicenseSyncListener;
import com.lanvora.crm.atracker.listener.OnNewLicenseListener;

public class TrialExpiredDialog extends BaseCustomDialog implements OnNewLicenseListener, LicenseSyncListener {

    /**
     * Set only when a sync delivers a valid license; never cleared.
     */
    private boolean mIssueResolved;

    @BindView(R.id.check_license)
    Button mCheckLicenseBtn;

    @BindView(R.id.progress_check_license)
    ProgressBar mCheckLicenseProgress;

    public TrialExpiredDialog(Activity activity, ViewGroup parentView, License license) throws IllegalArgumentException {
        super(activity);

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View dialogLayout = layoutInflater.inflate(R.layout.dialog_trial_expired, parentView, false);
        ButterKnife.bind(this, dialogLayout);

        setCustomView(dialogLayout);

        if (activity == null) {
            throw new IllegalArgumentException("Activity object is null");
        }
        // A missing license and one that is still valid are both rejected, so the dialog is only
        // built for an invalid license.
        if (license == null) {
            throw new IllegalArgumentException("Licence object is null");
        } else {
            if (license.isValid()) {
                throw new IllegalArgumentException("License is valid");
            }
        }

        // Only PURCHASED gets the license-expired texts; TRIAL and every other type get the trial
        // texts.
        if (license.getType() == LicenseType.PURCHASED) {
            setTitle(R.string.licensing_license_expired);
            setMessage(R.string.licensing_license_expired_text);
        } else {
            setTitle(R.string.licensing_trial_expired);
            setMessage(R.string.licensing_trial_license_expired);
        }
    }

    public boolean isIssueResolved() {
        return mIssueResolved;
    }

    @OnClick(R.id.check_license)
    void checkLicense() {
        mCheckLicenseProgress.setVisibility(View.VISIBLE);
        LicenseManager.addOnNewLicenseListener(this);
        // Progress stays visible until one of the two callbacks hides it.
        LicenseManager.getInstance(TrackerApplication.getAppContext()).syncWithLicensingServer(true, this);
    }

    @Override
    public void onNewLicense() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCheckLicenseProgress.setVisibility(View.GONE);
                // If the license is still invalid when this runs, progress hides but the dialog
                // stays open and shows no message.
                if (LicenseManager.getInstance(TrackerApplication.getAppContext()).getCurrentLicense().isValid()) {
                    mIssueResolved = true;
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onLicenseSyncFail(final LicenseSyncReason licenseSyncReason) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCheckLicenseProgress.setVisibility(View.GONE);
                String message = "";
                // Reasons outside the three cases keep the initial message, and the toast is shown
                // anyway.
                switch (licenseSyncReason) {
                    case LICENSE_EXPIRED:
                        message = mContext.getString(R.string.create_activity_check_not_valid_license_fail_text);
                        break;
                    case SERVER_DOWN:
                        message = mContext.getString(R.string.create_activity_check_server_down_fail_text);
                        break;
                    case NO_PURCHASES:
                        message = mContext.getString(R.string.create_activity_check_no_purchases_fail_text);
                        break;
                    default:
                        break;
                }
                TrackerApplication.showToast(message);
            }
        });
    }
}
