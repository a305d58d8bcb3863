package com.lanvora.crm.atracker.listener;

import com.lanvora.crm.atracker.data.SkuDetails;

import java.util.Map;

/**
 * Products without one-time offer details are absent from the map.
 */
public interface BillingSkuDetailsListener {
    /**
     * @param skuDetails prices by product id; empty when billing is unavailable.
     */
    void onSkuDetailsResult(Map<String, SkuDetails> skuDetails);
}
