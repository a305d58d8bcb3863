/*
 * Sets the direction icon on call-log rows by mapping each item's type to one of the three icons
 * that LogListAdapter loads; the base class does all other row binding and click handling.
 */
package com.lanvora.crm.atracker.ui.adapter;

import com.lanvora.crm.atracker.data.PhoneActivityInfo;
import com.lanvora.crm.atracker.ui.fragment.LogListFragment;

public class CallLogAdapter extends LogListAdapter {

    public CallLogAdapter(LogListFragment fragment) {
        super(fragment);
    }

    @Override
    protected void renderDirectionType(ViewHolder holder, PhoneActivityInfo item) {
        switch (item.getType()) {
            case INCOMING:
                holder.mDirection.setImageDrawable(incomingDrawable);
                break;

            case OUTGOING:
                holder.mDirection.setImageDrawable(outgoingDrawable);
                break;

            // Any type other than INCOMING or OUTGOING falls through to MISSED and shows the
            // missed-call icon.
            default:
            case MISSED:
                holder.mDirection.setImageDrawable(missedDrawable);
                break;
        }
    }
}
