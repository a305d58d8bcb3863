/*
 * Lets the user choose between an online and an on-premise CRM connection and saves that choice
 * through Preferences. The constructor inflates the layout, binds the views and registers the
 * Cancel and OK handlers. It then reads Preferences to check the matching radios and show either
 * the credential choice or the trust-all switch. Clicking either connection radio re-applies the
 * same visibility rule. OK writes the connection mode and auth type, plus the certificate setting
 * for on-premise only, and a help button opens DetermineCrmDialog on top.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.widget.preference.PreferenceSwitch;

public class ConnectionSettingsDialog extends BaseCustomDialog {
    /**
     * Kept so the help dialog can be built with the same host activity.
     */
    private Activity mActivity;

    @BindView(R.id.crm_online_option)
    RadioButton mCrmOnlineRadio;

    @BindView(R.id.crm_onpremise_option)
    RadioButton mCrmOnpremiseRadio;

    @BindView(R.id.office_365_creds)
    RadioButton mOffice365Creds;

    @BindView(R.id.live_id_creds)
    RadioButton mLiveIdCreds;

    @BindView(R.id.credentials_choice)
    RadioGroup mCredentialsChoice;

    @BindView(R.id.preference_trust_all)
    PreferenceSwitch mTrustAllSwitch;

    @BindView(R.id.dialog_content)
    LinearLayout mContent;

    @BindView(R.id.determine_crm)
    Button mDetermineCrm;

    /**
     * Used only as the parent when the help dialog inflates its layout; with attachToRoot false
     * the view takes the parent's layout params but is not added to it.
     */
    private ViewGroup mViewGroup;


    @BindView(R.id.creds_label)
    TextView mCredsLabel;

    public ConnectionSettingsDialog(Activity activity, ViewGroup parent) {
        super(activity);
        mActivity = activity;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_connection_settings, parent, false);
        // Binding must come before every use of the annotated fields below; until this call they
        // are null.
        ButterKnife.bind(this, view);
        setTitle(R.string.connection_dialog_crm_version_title);
        setCustomView(view);
        this.mViewGroup = parent;

        setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Reads the radios when OK is clicked, not at construction. Online maps the Office 365
        // radio to AuthType.Office365 and anything else, the Live ID radio, to Passport, and
        // leaves the stored trust-all value untouched. On-premise saves the switch state and
        // resets the auth type to UNDEFINED.
        setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mCrmOnlineRadio.isChecked()) {
                    Preferences.setUseCrmOnline(true);
                    if (mOffice365Creds.isChecked()) {
                        Preferences.setAuthType(AuthType.Office365);
                    } else {
                        Preferences.setAuthType(AuthType.Passport);
                    }
                } else {
                    Preferences.setUseCrmOnline(false);
                    Preferences.setAllowNotTrustedServerCertificates(mTrustAllSwitch.isChecked());
                    Preferences.setAuthType(AuthType.UNDEFINED);
                }

                dialog.cancel();
            }
        });

        // Restores the saved state. The visibility split here must match onCrmVersionChanged so
        // the first render looks the same as after a click. An online setup with any auth type
        // other than Office365 preselects Live ID.
        if (Preferences.getUseCrmOnline()) {
            mCrmOnlineRadio.setChecked(true);
            mCrmOnpremiseRadio.setChecked(false);
            if (Preferences.getAuthType() == AuthType.Office365) {
                mOffice365Creds.setChecked(true);
                mLiveIdCreds.setChecked(false);
            } else {
                mOffice365Creds.setChecked(false);
                mLiveIdCreds.setChecked(true);
            }
            mCredentialsChoice.setVisibility(View.VISIBLE);
            mCredsLabel.setVisibility(View.VISIBLE);
            mTrustAllSwitch.setVisibility(View.GONE);

        } else {
            mCrmOnlineRadio.setChecked(false);
            mCrmOnpremiseRadio.setChecked(true);
            mTrustAllSwitch.setChecked(Preferences.getAllowNotTrustedServerCertificates());
            mCredentialsChoice.setVisibility(View.GONE);
            mTrustAllSwitch.setVisibility(View.VISIBLE);
            mCredsLabel.setVisibility(View.GONE);
        }

    }

    /**
     * Inverts the switch's checked state each time its row is clicked.
     */
    @OnClick(R.id.preference_trust_all)
    void onTrustAllChanged()
    {
        mTrustAllSwitch.setChecked(!mTrustAllSwitch.isChecked());
    }


    /**
     * Shared handler for both connection radios. A RadioButton updates its checked state before
     * its click listener runs, so this reads the new selection.
     */
    @OnClick(value = {R.id.crm_online_option, R.id.crm_onpremise_option})
    void onCrmVersionChanged() {
        if (mCrmOnlineRadio.isChecked()) {
            mCredentialsChoice.setVisibility(View.VISIBLE);
            mTrustAllSwitch.setVisibility(View.GONE);
            mCredsLabel.setVisibility(View.VISIBLE);
        } else {
            mCredentialsChoice.setVisibility(View.GONE);
            mCredsLabel.setVisibility(View.GONE);
            mTrustAllSwitch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the help dialog without dismissing this one, passing the same activity and parent.
     */
    @OnClick(R.id.determine_crm)
    void onDetermineCrmClick()
    {
        DetermineCrmDialog dialog = new DetermineCrmDialog(mActivity, mViewGroup);
        dialog.show();
    }
}
