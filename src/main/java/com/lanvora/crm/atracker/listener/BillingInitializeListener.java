package com.lanvora.crm.atracker.listener;

/**
 * Each billing setup attempt ends in one of these; the error holds the store's debug message.
 */
public interface BillingInitializeListener {
    void onInitializeComplete();

    void onInitializeError(String error);
}
