package com.lanvora.crm.atracker.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.data.SkuDetails;
import com.lanvora.crm.atracker.licensing.InAppProducts;
import com.lanvora.crm.atracker.licensing.License;
import com.lanvora.crm.atracker.licensing.LicenseManager;
import com.lanvora.crm.atracker.licensing.billing.BillingController;
import com.lanvora.crm.atracker.licensing.billing.Purchase;
import com.lanvora.crm.atracker.listener.BillingPurchaseListener;
import com.lanvora.crm.atracker.listener.BillingSkuDetailsListener;
import com.lanvora.crm.atracker.listener.OnNewLicenseListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the current licence and one purchase button per subscription. A completed purchase
 * reaches LicenseManager, which reports the new licence back here.
 */
public class PurchaseFragment extends BaseFragment implements OnNewLicenseListener, BillingPurchaseListener {

    /**
     * Billing and licence callbacks may arrive off the main thread, so UI work is posted to the
     * main looper.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by product id, so prices can be matched to their buttons when they arrive.
     */
    private final Map<String, Button> mPurchaseButtons = new HashMap<>();
    private TextView mLicenseText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_purchase, container, false);
        mLicenseText = view.findViewById(R.id.purchase_license);

        setupPurchaseButton(view.findViewById(R.id.purchase_6m), InAppProducts.SUBSCRIPTION_6M_KEY);
        setupPurchaseButton(view.findViewById(R.id.purchase_1y), InAppProducts.SUBSCRIPTION_1Y_KEY);

        BillingController.getSkuDetails(Arrays.asList(InAppProducts.SUBSCRIPTION_6M_KEY, InAppProducts.SUBSCRIPTION_1Y_KEY),
                new BillingSkuDetailsListener() {
                    @Override
                    public void onSkuDetailsResult(final Map<String, SkuDetails> skuDetails) {
                        // The fragment may be gone by the time prices arrive, hence the isAdded
                        // check.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    showPrices(skuDetails);
                                }
                            }
                        });
                    }
                });

        return view;
    }

    private void setupPurchaseButton(Button button, final String productId) {
        mPurchaseButtons.put(productId, button);
        // The name alone is shown until showPrices adds the localized price.
        button.setText(InAppProducts.friendlyNameForPurchase(productId));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase flow is started from the hosting activity.
                BillingController.purchase(getActivity(), productId);
            }
        });
    }

    private void showPrices(Map<String, SkuDetails> skuDetails) {
        // Ids without a button are ignored.
        for (Map.Entry<String, SkuDetails> entry : skuDetails.entrySet()) {
            final Button button = mPurchaseButtons.get(entry.getKey());
            if (button != null) {
                button.setText(getString(R.string.purchase_button_pattern,
                        InAppProducts.friendlyNameForPurchase(entry.getKey()), entry.getValue().getPriceLocalized()));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners live only while the screen is resumed and are removed in onPause.
        LicenseManager.addOnNewLicenseListener(this);
        BillingController.addPurchaseListener(this);
        // Rendered on every resume, so a licence gained while paused is shown.
        renderLicense();
    }

    @Override
    public void onPause() {
        LicenseManager.removeOnNewLicenseListener(this);
        BillingController.removePurchaseListener(this);
        super.onPause();
    }

    private void renderLicense() {
        final License license = LicenseManager.getInstance(TrackerApplication.getAppContext()).getCurrentLicense();
        mLicenseText.setText(getString(R.string.license_status_pattern, license.getFriendlyName(),
                DateFormat.getDateFormat(getContext()).format(license.getExpirationDate())));
    }

    @Override
    public void onNewLicense() {
        // Licences may be applied on a worker thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The posted task may run after onPause; the text is not updated then.
                if (isResumed()) {
                    renderLicense();
                }
            }
        });
    }

    /**
     * Nothing to do: the new licence arrives through onNewLicense.
     */
    @Override
    public void onPurchaseSuccess(Purchase purchase) {
    }

    @Override
    public void onPurchaseCanceled() {
    }

    @Override
    public void onPurchaseError(String errorMessage) {
        // The application context resolves the string even when the fragment is detached.
        TrackerApplication.showToast(TrackerApplication.getAppContext().getString(R.string.purchase_failed_pattern, errorMessage));
    }

    @Override
    public int getActiveItemId() {
        // Index of drawer_item_buy in MainActivity's drawer list.
        return 7;
    }

    @Override
    public int getTitle() {
        return R.string.purchase_drawer_title;
    }
}
