/*
 * Mutable holder for a product price: localized display text, currency, and an amount in micro
 * units. It is built with all three values, or empty and then filled through setters.
 */
package com.lanvora.crm.atracker.data;

public class SkuDetails {

    private String priceLocalized;
    private String currency;
    /**
     * Kept as a long in micro units, so amounts stay exact integers rather than floating values.
     */
    private long priceInMicroUnits;

    public SkuDetails(String priceLocalized, String currency, long priceInMicroUnits) {
        this.priceInMicroUnits = priceInMicroUnits;
        this.priceLocalized = priceLocalized;
        this.currency = currency;
    }

    /**
     * Starts with a zero price and empty strings, so the getters return non-null text until a
     * setter is passed null.
     */
    public SkuDetails() {
        this.priceInMicroUnits = 0;
        this.priceLocalized = "";
        this.currency = "";
    }

    public String getPriceLocalized() {
        return priceLocalized;
    }

    public void setPriceLocalized(String priceLocalized) {
        this.priceLocalized = priceLocalized;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public long getPriceInMicroUnits() {
        return priceInMicroUnits;
    }

    public void setPriceInMicroUnits(long priceInMicroUnits) {
        this.priceInMicroUnits = priceInMicroUnits;
    }
}
