package com.lanvora.crm.atracker.licensing.billing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its original JSON and the store's signature of it.
 * A purchase state of 0 means purchased; a missing state counts as not purchased.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String productId;
    private final long purchaseTime;
    private final int purchaseState;
    private final String purchaseToken;

    /**
     * Throws JSONException when originalJson is not a JSON object; missing fields get defaults
     * instead of failing.
     */
    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        JSONObject json = new JSONObject(originalJson);
        // optString gives an empty string, not null, for a missing key.
        orderId = json.optString("orderId");
        // The productIds array takes precedence and only its first entry is kept; otherwise the
        // productId field is read.
        JSONArray productIds = json.optJSONArray("productIds");
        productId = productIds != null && productIds.length() > 0
                ? productIds.optString(0)
                : json.optString("productId");
        // 0 when the key is missing.
        purchaseTime = json.optLong("purchaseTime");
        purchaseState = json.optInt("purchaseState", 1);
        // Reads token first and falls back to purchaseToken; the result is empty when neither key
        // exists.
        purchaseToken = json.optString("token", json.optString("purchaseToken"));
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
