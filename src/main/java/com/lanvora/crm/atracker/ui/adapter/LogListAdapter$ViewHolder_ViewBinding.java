/*
 * Copies the five views of a call or message log row into the fields of LogListAdapter.ViewHolder,
 * and unbind sets them back to null. The constructor does every lookup at once, and each binding
 * can be unbound only once.
 */
package com.lanvora.crm.atracker.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class LogListAdapter$ViewHolder_ViewBinding implements Unbinder {
    private LogListAdapter.ViewHolder target;

    public LogListAdapter$ViewHolder_ViewBinding(LogListAdapter.ViewHolder target, View source) {
        this.target = target;

        // Each lookup throws if the row layout lacks the id or the view has a different widget
        // type.
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.phone_call_number1, "field 'mTitle'", TextView.class);
        target.mSummary = Utils.findRequiredViewAsType(source, R.id.phone_call_number2, "field 'mSummary'", TextView.class);
        target.mDate = Utils.findRequiredViewAsType(source, R.id.phone_call_date, "field 'mDate'", TextView.class);
        target.mDirection = Utils.findRequiredViewAsType(source, R.id.img_phone_call_direction, "field 'mDirection'", ImageView.class);
        target.mState = Utils.findRequiredViewAsType(source, R.id.img_phone_call_state, "field 'mState'", ImageView.class);
    }

    @Override
    public void unbind() {
        LogListAdapter.ViewHolder target = this.target;
        // target is set to null before the fields are cleared, so unbinding twice throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTitle = null;
        target.mSummary = null;
        target.mDate = null;
        target.mDirection = null;
        target.mState = null;
    }
}
