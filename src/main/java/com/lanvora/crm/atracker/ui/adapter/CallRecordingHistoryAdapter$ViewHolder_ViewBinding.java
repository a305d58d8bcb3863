/*
 * Copies the five views of a call-recording history row into the fields of
 * CallRecordingHistoryAdapter.ViewHolder, and unbind sets them back to null. The constructor does
 * every lookup at once, and each binding can be unbound only once.
 */
package com.lanvora.crm.atracker.ui.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class CallRecordingHistoryAdapter$ViewHolder_ViewBinding implements Unbinder {
    private CallRecordingHistoryAdapter.ViewHolder target;

    public CallRecordingHistoryAdapter$ViewHolder_ViewBinding(CallRecordingHistoryAdapter.ViewHolder target, View source) {
        this.target = target;

        // Each ButterKnife lookup throws if the id is missing from the source view or the view has
        // a different type, so the row layout must contain all five ids with these widget types.
        target.mName = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'mName'", TextView.class);
        target.mDate = Utils.findRequiredViewAsType(source, R.id.txt_date, "field 'mDate'", TextView.class);
        target.mPlayButton = Utils.findRequiredViewAsType(source, R.id.btn_play, "field 'mPlayButton'", ImageButton.class);
        target.mSummary = Utils.findRequiredViewAsType(source, R.id.phone_call_number2, "field 'mSummary'", TextView.class);
        target.direction = Utils.findRequiredViewAsType(source, R.id.img_phone_call_direction, "field 'direction'", ImageView.class);
    }

    @Override
    public void unbind() {
        CallRecordingHistoryAdapter.ViewHolder target = this.target;
        // target is set to null before the fields are cleared, so a second unbind on the same
        // binding throws instead of running again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mName = null;
        target.mDate = null;
        target.mPlayButton = null;
        target.mSummary = null;
        target.direction = null;
    }
}
