package com.lanvora.crm.atracker.listener;

import com.lanvora.crm.atracker.licensing.billing.Purchase;

import java.util.List;

/**
 * onResult always runs on a new worker thread, never on the caller's thread.
 */
public interface BillingGetPurchasesListener {
    /**
     * @param purchases the owned purchases, or null when there are none or billing is unavailable.
     */
    void onResult(List<Purchase> purchases);
}
