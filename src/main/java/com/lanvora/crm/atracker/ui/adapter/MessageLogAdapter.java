/*
 * Sets the direction icon on message-log rows. Incoming items get the incoming icon and all others
 * the outgoing icon, and the base class does the rest of the binding.
 */
package com.lanvora.crm.atracker.ui.adapter;

import com.lanvora.crm.atracker.data.PhoneActivityInfo;
import com.lanvora.crm.atracker.ui.fragment.LogListFragment;

public class MessageLogAdapter extends LogListAdapter {

    public MessageLogAdapter(LogListFragment fragment) {
        super(fragment);
    }

    @Override
    protected void renderDirectionType(ViewHolder holder, PhoneActivityInfo item) {
        switch (item.getType()) {
            case INCOMING:
                holder.mDirection.setImageDrawable(incomingDrawable);
                break;

            // Any type that is not INCOMING, including missed, falls through to OUTGOING and shows
            // the outgoing icon.
            default:
            case OUTGOING:
                holder.mDirection.setImageDrawable(outgoingDrawable);
                break;
        }

    }
}
