package com.lanvora.crm.atracker.licensing.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lanvora.crm.atracker.data.SkuDetails;
import com.lanvora.crm.atracker.listener.BillingGetPurchasesListener;
import com.lanvora.crm.atracker.listener.BillingInitializeListener;
import com.lanvora.crm.atracker.listener.BillingPurchaseListener;
import com.lanvora.crm.atracker.listener.BillingSkuDetailsListener;
import com.lanvora.crm.atracker.logger.Logger;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's door to Google Play Billing. The subscriptions are one-time (in-app) products that
 * are consumed once they expire, so they can be bought again.
 */
public final class BillingController {
    /**
     * Copy-on-write, so a listener may add or remove itself while a notification loop runs over
     * the list.
     */
    private static final List<BillingPurchaseListener> purchaseListeners = new CopyOnWriteArrayList<>();
    /**
     * Null until initialize runs; each initialize call replaces it with a new client.
     */
    private static BillingClient billingClient;
    /**
     * Reported by calls made while billing is not ready; replaced by the setup error's debug
     * message when setup fails.
     */
    private static String unavailableMessage = "Billing service is not connected";

    private BillingController() {
    }

    /**
     * Receives the outcome of every launched billing flow. Only purchases in PURCHASED state are
     * acknowledged and reported, so pending ones are skipped. An OK result with a null purchase
     * list goes to the error branch.
     */
    private static final PurchasesUpdatedListener purchasesUpdatedListener = (result, purchases) -> {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (com.android.billingclient.api.Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                // Acknowledgement runs asynchronously, and the listeners hear of the success
                // without waiting for its result.
                acknowledge(purchase);
                try {
                    // A purchase whose JSON cannot be parsed is logged and never reaches the
                    // listeners.
                    Purchase p = new Purchase(purchase.getOriginalJson(), purchase.getSignature());
                    for (BillingPurchaseListener l : purchaseListeners) {
                        l.onPurchaseSuccess(p);
                    }
                } catch (JSONException e) {
                    Logger.logApplicationException(e, "BillingController: invalid purchase data.");
                }
            }
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            for (BillingPurchaseListener l : purchaseListeners) {
                l.onPurchaseCanceled();
            }
        } else {
            notifyPurchaseError(result.getDebugMessage());
        }
    };

    /**
     * Must run before the other calls. Until setup finishes with OK, isReady is false and each
     * call falls back to its unavailable result. A disconnect is only logged.
     */
    public static void initialize(Context context, final BillingInitializeListener listener) {
        // The application context keeps the static client from holding on to an activity.
        billingClient = BillingClient.newBuilder(context.getApplicationContext())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    listener.onInitializeComplete();
                } else {
                    unavailableMessage = result.getDebugMessage();
                    listener.onInitializeError(result.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.logMessage("BillingController: billing service disconnected.");
            }
        });
    }

    public static void addPurchaseListener(BillingPurchaseListener listener) {
        purchaseListeners.add(listener);
    }

    public static void removePurchaseListener(BillingPurchaseListener listener) {
        purchaseListeners.remove(listener);
    }

    private static boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Hands the owned purchases to the listener on a worker thread: null when there are none or
     * billing is unavailable.
     */
    public static void getPurchases(final BillingGetPurchasesListener listener) {
        // The not-ready path also goes through deliverPurchases, so the listener always runs on a
        // worker thread.
        if (!isReady()) {
            deliverPurchases(listener, null);
            return;
        }
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> {
                    List<Purchase> owned = null;
                    // An OK result with no purchases leaves owned null, just as an error does.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && !purchases.isEmpty()) {
                        owned = new ArrayList<>();
                        for (com.android.billingclient.api.Purchase purchase : purchases) {
                            try {
                                owned.add(new Purchase(purchase.getOriginalJson(), purchase.getSignature()));
                            } catch (JSONException e) {
                                Logger.logApplicationException(e, "BillingController: invalid purchase data.");
                            }
                        }
                    } else if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Logger.logMessage("BillingController.getPurchases: " + result.getDebugMessage());
                    }
                    deliverPurchases(listener, owned);
                });
    }

    private static void deliverPurchases(final BillingGetPurchasesListener listener, final List<Purchase> purchases) {
        // This starts a new thread per call, so the listener must not touch views directly.
        new Thread(() -> listener.onResult(purchases)).start();
    }

    /**
     * Consuming lets the same one-time product be bought again; the result is only logged.
     */
    public static void consumePurchase(Purchase purchase) {
        if (!isReady()) {
            Logger.logMessage("BillingController.consumePurchase: " + unavailableMessage);
            return;
        }
        billingClient.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                (result, token) -> Logger.logMessage("BillingController.consumePurchase " + purchase.getOrderId()
                        + ": " + result.getResponseCode() + " " + result.getDebugMessage()));
    }

    /**
     * Play Billing returns its results through the purchases listener, not through
     * onActivityResult, so no activity result is ever consumed here.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Starts the purchase of a product; the outcome goes to the purchase listeners.
     */
    public static void purchase(final Activity activity, final String productId) {
        if (!isReady()) {
            notifyPurchaseError(unavailableMessage);
            return;
        }
        // Only the first product details entry is used; an empty result counts as an error.
        queryProductDetails(Collections.singletonList(productId), (result, details) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details.isEmpty()) {
                notifyPurchaseError(result.getDebugMessage());
                return;
            }
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(details.get(0))
                                    .build()))
                    .build();
            // An OK launch only means the flow opened; the outcome arrives later in
            // purchasesUpdatedListener.
            BillingResult launchResult = billingClient.launchBillingFlow(activity, params);
            if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                notifyPurchaseError(launchResult.getDebugMessage());
            }
        });
    }

    /**
     * Hands the listener the prices of the given products; an empty map when billing is
     * unavailable.
     */
    public static void getSkuDetails(List<String> productIds, final BillingSkuDetailsListener listener) {
        if (!isReady()) {
            listener.onSkuDetailsResult(new HashMap<>());
            return;
        }
        queryProductDetails(productIds, (result, details) -> {
            Map<String, SkuDetails> skuDetails = new HashMap<>();
            for (ProductDetails productDetails : details) {
                // Products without one-time offer details are left out of the map.
                ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
                if (offer != null) {
                    skuDetails.put(productDetails.getProductId(), new SkuDetails(offer.getFormattedPrice(),
                            offer.getPriceCurrencyCode(), offer.getPriceAmountMicros()));
                }
            }
            listener.onSkuDetailsResult(skuDetails);
        });
    }

    /**
     * Callers check isReady first, because billingClient is used here without a null check. Every
     * id is queried as an in-app product.
     */
    private static void queryProductDetails(List<String> productIds,
                                            com.android.billingclient.api.ProductDetailsResponseListener listener) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener);
    }

    /**
     * Play refunds purchases that are not acknowledged within three days, so each reported
     * purchase is acknowledged.
     */
    private static void acknowledge(com.android.billingclient.api.Purchase purchase) {
        if (purchase.isAcknowledged()) {
            return;
        }
        billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                result -> Logger.logMessage("BillingController.acknowledge " + purchase.getOrderId()
                        + ": " + result.getResponseCode() + " " + result.getDebugMessage()));
    }

    /**
     * Errors go to every registered listener; with none registered, the message is dropped.
     */
    private static void notifyPurchaseError(String message) {
        for (BillingPurchaseListener l : purchaseListeners) {
            l.onPurchaseError(message);
        }
    }
}
