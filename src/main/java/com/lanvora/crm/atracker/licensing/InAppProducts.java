/*
 * Tells six-month from one-year subscription ids, current or older format, and gives each an
 * English display name. Current ids must match exactly, while older ones are matched by prefix.
 * Every check throws IllegalArgumentException for a null id.
 */
package com.lanvora.crm.atracker.licensing;

/**
 * Product ids of the in-app subscriptions and helpers to classify them.
 */
public class InAppProducts {
    /** 1 year subscription product id. */
    public static final String SUBSCRIPTION_1Y_KEY = "1y_subscription";
    /** Prefix of the older 6 months subscription ids, kept for backward compatibility. */
    private static final String  OLD_SUBSCRIPTION_6M_KEY = "6m_subscription_";
    /**
     * This id begins with the older six-month prefix, so isOldSubscriptionType6m has to exclude it
     * explicitly.
     */
    public static final String SUBSCRIPTION_6M_KEY = "6m_subscription_new";
    /** Prefix of the older 1 year subscription ids, kept for backward compatibility. */
    private static final String  OLD_SUBSCRIPTION_1Y_KEY = "1y_subscription_";

    /** English localised */
    private static final String SUBSCRIPTION_6M_TITLE = "6 months subscription";
    /** English localised */
    private static final String SUBSCRIPTION_1Y_TITLE = "1 year subscription";

    private InAppProducts() { }

    public static boolean isSubscriptionType6m(final String itemId)
    {
        if(itemId==null) {
            throw new IllegalArgumentException("itemId");
        }
        return itemId.equals(SUBSCRIPTION_6M_KEY);
    }

    public static boolean isSubscriptionType1y(final String itemId)
    {
        if(itemId==null){
            throw new IllegalArgumentException("itemId");
        }
        return itemId.equals(SUBSCRIPTION_1Y_KEY);
    }

    public static boolean isOldSubscriptionType6m(final String itemId) {
        if(itemId==null) {
            throw new IllegalArgumentException("itemId");
        }
        // For example, "6m_subscription_new" and anything else starting with it return false,
        // while "6m_subscription_x" returns true.
        return !itemId.startsWith(SUBSCRIPTION_6M_KEY)&& itemId.startsWith(OLD_SUBSCRIPTION_6M_KEY);
    }

    public static boolean isOldSubscriptionType1y(final String itemId) {
        if(itemId==null) {
            throw new IllegalArgumentException("itemId");
        }
        // No exclusion is needed here. The current one-year id "1y_subscription" lacks the
        // trailing underscore of the old prefix, so it never matches.
        return itemId.startsWith(OLD_SUBSCRIPTION_1Y_KEY);
    }

    /**
     * The one-year check runs first, so a null id throws from it.
     */
    public static boolean isOldSubscriptionType(final String itemId) {
        return isOldSubscriptionType1y(itemId) || isOldSubscriptionType6m(itemId);
    }

    /**
     * Six-month ids are tested before one-year ones. Any other non-null id gives "unknown
     * purchase", and null throws.
     */
    public static String friendlyNameForPurchase(final String itemId)
    {
        if(isSubscriptionType6m(itemId) || isOldSubscriptionType6m(itemId)) {
            return SUBSCRIPTION_6M_TITLE;
        }
        else if(isSubscriptionType1y(itemId) || isOldSubscriptionType1y(itemId)) {
            return SUBSCRIPTION_1Y_TITLE;
        }
        else {
            return "unknown purchase";
        }
    }
}
