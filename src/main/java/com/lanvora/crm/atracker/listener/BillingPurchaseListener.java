package com.lanvora.crm.atracker.listener;

import com.lanvora.crm.atracker.licensing.billing.Purchase;

/**
 * Every registered listener gets each outcome; success fires only for purchases in PURCHASED
 * state.
 */
public interface BillingPurchaseListener {
    void onPurchaseSuccess(Purchase purchase);

    void onPurchaseCanceled();

    void onPurchaseError(String errorMessage);
}
