/*
 * Keeps the app's single current license, saves it through Preferences and tells registered
 * listeners whenever it changes. The first initializeInstance call restores the saved license, or
 * creates a ten-day UNKNOWN one, and then starts billing setup. Both success and failure of that
 * setup trigger syncWithLicensingServer. A sync verifies each store purchase with the licensing
 * server; when none counts, it asks the server for a trial license on a new thread. The static
 * listener list and serverIsDown flag are shared by all of these calls and threads.
 */
package com.lanvora.crm.atracker.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvora.crm.atracker.connection.CheckLicenseOperation;
import com.lanvora.crm.atracker.connection.NewPurchaseOperation;
import com.lanvora.crm.atracker.licensing.billing.BillingController;
import com.lanvora.crm.atracker.licensing.billing.Purchase;
import com.lanvora.crm.atracker.listener.BillingGetPurchasesListener;
import com.lanvora.crm.atracker.listener.BillingInitializeListener;
import com.lanvora.crm.atracker.listener.BillingPurchaseListener;
import com.lanvora.crm.atracker.listener.LicenseSyncListener;
import com.lanvora.crm.atracker.listener.OnNewLicenseListener;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.DeviceInfo;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.flurry.FlurryHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LicenseManager implements BillingPurchaseListener
{
    /**
     * Sync periods are in days and are multiplied out in int milliseconds. A value of 25 or more
     * would exceed the int range (25 * 86,400,000 = 2,160,000,000).
     */
    private static final int TRIAL_LICENSE_SYNC_PERIOD = 1;
    /**
     * 7 * 86,400,000 = 604,800,000 ms, which fits in an int.
     */
    private static final int GP_LICENSE_SYNC_PERIOD = 7;
    private static final int NUM_TRIAL_DAYS_DEFAULT = 10;
    /**
     * Assigned only when a NewPurchaseOperation fails in verifyLicense. syncWithLicensingServer
     * reads it after the purchase loop to choose between SERVER_DOWN and LICENSE_EXPIRED.
     */
    public static boolean serverIsDown;

    /**
     * A plain ArrayList, iterated in applyNewLicense on whichever thread applies a license. A
     * listener that adds or removes itself inside onNewLicense can cause a
     * ConcurrentModificationException.
     */
    private static List<OnNewLicenseListener> listeners = new ArrayList<OnNewLicenseListener>();

    public static void addOnNewLicenseListener(final OnNewLicenseListener listener)
    {
        listeners.add(listener);
    }

    public static void removeOnNewLicenseListener(final OnNewLicenseListener listener)
    {
        listeners.remove(listener);
    }

    private Context context;

    private License currentLicense;

    private static LicenseManager instance;

    /**
     * Only the context from the very first call is kept; later contexts are ignored.
     */
    public static LicenseManager getInstance(final Context context)
    {
        LicenseManager.initializeInstance(context);

        return instance;
    }

    /**
     * The instance gets its context before initialize runs. Billing setup starts last, and both of
     * its callbacks run a non-forced sync.
     */
    public static void initializeInstance(final Context context) {
        if (instance == null) {
            instance = new LicenseManager();
            instance.context = context;
            instance.initialize();
            BillingController.initialize(context, new BillingInitializeListener() {
                @Override
                public void onInitializeError(String error) {
                    Logger.logMessage("OnInitError: " + error);
                    instance.syncWithLicensingServer(false, null);
                }

                @Override
                public void onInitializeComplete() {
                    instance.syncWithLicensingServer(false, null);
                }
            });
        }
    }

    private void initialize() {
        BillingController.addPurchaseListener(this);

        currentLicense = Preferences.getCurrentLicense();

        if (currentLicense == null)
        {
            currentLicense = new License(LicenseType.UNKNOWN);

            // 86,400,000 * 10 = 864,000,000 ms, so the first-run license expires ten days from
            // now. It is saved with an empty purchase id and shows no toast.
            final Date date = new Date(System.currentTimeMillis() + 86400000
                    * NUM_TRIAL_DAYS_DEFAULT);
            currentLicense.setExpirationDate(date);


            applyNewLicense(currentLicense, "", false);
        }
    }

    private LicenseManager()
    {
    }

    /**
     * UNKNOWN licenses always need a sync. Otherwise a sync is due once more than one day has
     * passed since the last trial sync, or when the clock reads earlier than that stored time.
     * Example: a last sync at noon yesterday makes any time after noon today due.
     */
    private boolean isSyncWithLicensingServerNeeded() {
        if (currentLicense.getType() == LicenseType.UNKNOWN) {
            return true;
        }

        final Date currentDate = new Date();
        final Date dateTime = Preferences.getTrialLicenseLastSync();
        final Date nextLicenseSyncDate = new Date(
                dateTime.getTime() + TRIAL_LICENSE_SYNC_PERIOD * 24 * 60 * 60 * 1000);
        return currentDate.after(nextLicenseSyncDate) || currentDate.before(dateTime);
    }

    /**
     * Applies the same rule to the GP sync time over seven days. verifyLicense uses it to decide
     * whether a stored purchase may skip the server.
     */
    private static boolean isSyncWithLicensingServerForPurchaseNeeded() {
        final Date currentDate = new Date();
        final Date dateTime = Preferences.getGPLicenseLastSync();
        final Date nextLicenseSyncDate = new Date(
                dateTime.getTime() + GP_LICENSE_SYNC_PERIOD * 24 * 60 * 60 * 1000);

        return currentDate.after(nextLicenseSyncDate) || currentDate.before(dateTime);
    }
    
    public void syncWithLicensingServer(final boolean forceSync, final LicenseSyncListener licenseSyncListener)
    {
        BillingController.getPurchases(new BillingGetPurchasesListener() {
            @Override
            public void onResult(List<Purchase> purchases) {
                // With no purchase list, a held PURCHASED license is kept and no trial check
                // starts; otherwise the check runs on a new thread if forced or due. The listener
                // hears NO_PURCHASES either way.
                if (purchases == null) {
                    if((currentLicense == null) || (currentLicense.getType() != LicenseType.PURCHASED)){
                        final Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (forceSync || isSyncWithLicensingServerNeeded()) {
                                    checkAndApplyTrialLicense();
                                }
                            }
                        });
                        thread.start();
                    }
                    if (licenseSyncListener != null) {
                        licenseSyncListener.onLicenseSyncFail(LicenseSyncListener.LicenseSyncReason.NO_PURCHASES);
                    }
                    return;
                }

                // Becomes true if any purchase verified, matched the saved state or failed to
                // reach the server. It stays false for an empty list.
                boolean updatedLicenseData = false;
                if (!purchases.isEmpty()) {
                    // Every purchase is verified, even after one has already succeeded
                    for (final Purchase p : purchases) {
                        updatedLicenseData |= verifyLicense(p);
                    }
                }

                if (serverIsDown && licenseSyncListener != null) {
                    licenseSyncListener.onLicenseSyncFail(LicenseSyncListener.LicenseSyncReason.SERVER_DOWN);
                }
                // When nothing counted, LICENSE_EXPIRED is reported unless the server was flagged
                // down, and the trial check starts on its own thread.
                if(!updatedLicenseData) {
                    if (!serverIsDown && licenseSyncListener != null) {
                        licenseSyncListener.onLicenseSyncFail(LicenseSyncListener.LicenseSyncReason.LICENSE_EXPIRED);
                    }
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (forceSync || isSyncWithLicensingServerNeeded()) {
                                checkAndApplyTrialLicense();
                            }
                        }
                    });
                    thread.start();
                }
            }
        });

    }

    /**
     * Uses instance.context, so it needs initializeInstance first. A SecurityException from
     * DeviceInfo is logged and nothing is applied. Only a successful execute records the trial
     * sync time and applies a TRIAL license with the server's expiry and a toast. On failure the
     * sync time stays unchanged, so a later call retries.
     */
    private void checkAndApplyTrialLicense() {
        CheckLicenseOperation licenseOperation = null;
        try {
            licenseOperation = new CheckLicenseOperation(
                    DeviceInfo.getDeviceID(instance.context), DeviceInfo.getPhoneNumber(instance.context));
        } catch (SecurityException e) {
            Logger.logApplicationException(e, CheckLicenseOperation.class.toString() + ".checkAndApplyTrialLicense() Failed.");
        }
        if (licenseOperation != null && licenseOperation.execute(instance.context)) {
            Preferences.setTrialLicenseLastSync(new Date());
            final License license = new License(LicenseType.TRIAL);
            license.setExpirationDate(licenseOperation.getExpirationDate());
            instance.applyNewLicense(license, "", true);
            sendLogAboutNewLicense();
        }
    }

    /**
     * May start a non-forced sync but returns the license held right now. A license applied by
     * that sync is announced through OnNewLicenseListener.
     */
    public License getCurrentLicense()
    {
        if (isSyncWithLicensingServerNeeded())
        {
            syncWithLicensingServer(false, null);
        }
        return currentLicense;
    }

    /**
     * Throws for a null license. Re-applying the current older-format subscription id returns
     * early, with no save or notification. For example, a current "1y_subscription_a" followed by
     * "1y_subscription_a" returns, while "1y_subscription" always goes ahead.
     */
    private void applyNewLicense(final License license, final String purchaseId, final boolean withNotification)
    {
        if (license == null)
        {
            throw new IllegalArgumentException("license");
        }

        if (!TextUtils.isEmpty(license.getId()) && InAppProducts.isOldSubscriptionType(license.getId()) && license.getId().equals(currentLicense.getId())) {
            return;
        }

        currentLicense = license;
        Preferences.setCurrentLicense(license);
        Preferences.setPurchaseId(purchaseId);

        for (OnNewLicenseListener l : listeners)
        {
            l.onNewLicense();
        }

        if (!withNotification) {
            return;
        }

        try {
            // The license is already saved and listeners already notified at this point. The toast
            // is posted to the main looper because callers include the background trial thread.
            // Any exception is logged and swallowed.
            final Looper myLooper = context.getMainLooper();
            if (myLooper == null)
            {
                return;
            }

            final Handler handler = new Handler(myLooper);
            handler.post(new Runnable()
            {
                public void run()
                {
                    Toast.makeText(context, "Activated " + license.getFriendlyName() + " expires "
                            + license.getExpirationDate().toLocaleString(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            Logger.logApplicationException(e, "LicenseManager.applyNewLicense(): Failed during displaying the toast.");
        }
    }

    /**
     * Static, but it works through instance. It returns true when the purchase should count as the
     * current license.
     */
    private static boolean verifyLicense(final Purchase purchase) {
        License licenseToApply = new License(purchase);
        if (TextUtils.isEmpty(licenseToApply.getId())) {
            Logger.logMessage("LicenseManager.verifyLicense got empty license id.");
            BillingController.consumePurchase(purchase);
            return false;
        }
        // Any non-zero state returns false without consuming the purchase.
        if (purchase.getPurchaseState() != 0 ) {
            Logger.logMessage("LicenseManager.verifyLicense(): received not purchased state.");
            return false;
        }
        // Expired purchases, and those with an unrecognised id that keep a construction-time
        // expiry, are consumed.
        if (!licenseToApply.isValid()) {
            Logger.logMessage("LicenseManager.verifyLicense got not valid license. ExpD " + licenseToApply.getExpirationDate());
            BillingController.consumePurchase(purchase);
            return false;
        }

        final String savePurchaseId = Preferences.getPurchaseId();
        // The server call is skipped when the saved purchase id equals this order id, the expiry
        // matches the saved one to the millisecond, and the GP sync is not yet due.
        if (savePurchaseId != null
                && savePurchaseId.equals(purchase.getOrderId())
                && licenseToApply.getExpirationDate().equals(Preferences.getExpirationDate())
                && !isSyncWithLicensingServerForPurchaseNeeded()) {
            Logger.logMessage("LicenseManager.verifyLicense(): savePurchaseId equals purchaseID and saved exp.date equals exp.date. Sync no needed.");
            Preferences.setTrialLicenseLastSync(new Date());
            return true;
        }

        final NewPurchaseOperation licenseOperation = new NewPurchaseOperation(DeviceInfo.getDeviceID(instance.context),
                DeviceInfo.getPhoneNumber(instance.context), purchase.getOriginalJson(), purchase.getSignature());

        // On a failed call, the server-down state is recorded and true is returned. The current
        // license stays and the caller skips the trial fallback.
        if (!licenseOperation.execute(instance.context)) {
            serverIsDown = licenseOperation.isServerDown();
            return true;
        }

        // A verified purchase is applied without a toast, and both sync times are reset. An
        // unverified one is consumed.
        if (licenseOperation.isVerified()) {
            instance.applyNewLicense(licenseToApply, purchase.getOrderId(), false);
            Preferences.setTrialLicenseLastSync(new Date());
            Preferences.setGPLicenseLastSync(new Date());
            instance.sendLogAboutNewLicense();
            return true;
        } else {
            Logger.logMessage("LicenseManager.verifyLicense got not verified license + " + purchase.getOriginalJson());
            BillingController.consumePurchase(purchase);
            return false;
        }
    }

    /**
     * Applies the new purchase's license at once, with a toast, without contacting the licensing
     * server.
     */
    @Override
    public void onPurchaseSuccess(final Purchase purchase) {
        final License licenseToApply = new License(purchase);
        applyNewLicense(licenseToApply, purchase.getOrderId(), true);
        sendLogAboutNewLicense();
    }

    @Override
    public void onPurchaseCanceled() {
    }

    @Override
    public void onPurchaseError(String errorMessage) {
    }

    /**
     * Reads currentLicense, so it must follow applyNewLicense to report the license just applied.
     */
    private void sendLogAboutNewLicense() {
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("license_expiration_date", currentLicense.getExpirationDate().toString());
        map.put("license_create_date", new Date().toString());
        FlurryHelper.logEvent("event_track_yes_click", map);
    }
}
