/*
 * Holds one license's type, product id, display name and expiry date, and decides validity by
 * comparing the expiry with the current time. A license can be built from a LicenseType, which
 * fixes the display name and leaves the expiry to be set later. It can also be built from a
 * billing Purchase, whose product id sets an expiry six or twelve months after the purchase time.
 */
package com.lanvora.crm.atracker.licensing;

import com.lanvora.crm.atracker.licensing.billing.Purchase;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.DateTimeUtils;

import java.util.Date;

public class License
{
    private String friendlyName;
    /**
     * Defaults to the moment of construction. A license whose expiry is never set or recognised is
     * therefore already invalid when isValid runs.
     */
    private Date expirationDate = new Date();
    private LicenseType licenseType;
    private String itemId;

    public LicenseType getType()
    {
        return licenseType;
    }

    public String getId()
    {
        return itemId;
    }

    public void setId(final String value)
    {
        itemId = value;
    }

    public String getFriendlyName()
    {
        return friendlyName;
    }

    public void setFriendlyName(final String friendlyName)
    {
        this.friendlyName = friendlyName;
    }

    public Date getExpirationDate()
    {
        return expirationDate;
    }

    public void setExpirationDate(final Date expirationDate)
    {
        this.expirationDate = expirationDate;
    }

    /**
     * The comparison is strict, so the license is invalid from the exact expiry millisecond
     * onward. A null expiry is logged and counted as invalid.
     */
    public boolean isValid()
    {
        if(expirationDate == null)
        {
            Logger.logMessage("Invalid license");
            return false;
        }

        final Date currentTime = new Date();
        return currentTime.before(expirationDate);
    }

    /**
     * A null type throws NullPointerException from the switch. Any value other than the three
     * handled throws IllegalArgumentException.
     */
    public License(final LicenseType licenseType)
    {
        this.licenseType = licenseType;
        switch (this.licenseType)
        {
            case UNKNOWN:
                friendlyName="Trial";
                break;
            case TRIAL:
                friendlyName="trial subscription";
                break;
            case PURCHASED:
                friendlyName="Purchased license";
                break;
            default:
                throw new IllegalArgumentException("unknown type");
        }
    }

    /**
     * The purchase time is read as epoch milliseconds. For example, "6m_subscription_new" expires
     * six months after purchase and "1y_subscription" after twelve. An unrecognised id is only
     * logged and keeps the construction-time expiry, so it is invalid. A null product id throws
     * from friendlyNameForPurchase.
     */
    public License(final Purchase purchase)
    {
        licenseType = LicenseType.PURCHASED;
        itemId = purchase.getProductId();
        friendlyName=InAppProducts.friendlyNameForPurchase(purchase.getProductId());
        if(InAppProducts.isSubscriptionType6m(purchase.getProductId())
                || InAppProducts.isOldSubscriptionType6m(purchase.getProductId())) {
            this.expirationDate= DateTimeUtils.addMonths(new Date(purchase.getPurchaseTime()),6);
        }
        else if (InAppProducts.isSubscriptionType1y(purchase.getProductId())
                || InAppProducts.isOldSubscriptionType1y(purchase.getProductId())) {
            this.expirationDate= DateTimeUtils.addMonths(new Date(purchase.getPurchaseTime()),12);
        }
        else {
            Logger.logMessage("Invalid ID: "+purchase.getProductId());
        }
    }
}
