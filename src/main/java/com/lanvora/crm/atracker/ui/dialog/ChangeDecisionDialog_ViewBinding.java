/*
 * Looks up the two radio groups of ChangeDecisionDialog by id and assigns them to its fields.
 * unbind nulls them again and throws if called a second time.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.view.View;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class ChangeDecisionDialog_ViewBinding implements Unbinder {
    private ChangeDecisionDialog target;

    public ChangeDecisionDialog_ViewBinding(ChangeDecisionDialog target, View source) {
        this.target = target;

        // findRequiredViewAsType throws IllegalStateException if the id is missing or the view is
        // not a RadioGroup.
        target.mCallsDecisionGroup = Utils.findRequiredViewAsType(source, R.id.radio_group_calls, "field 'mCallsDecisionGroup'", RadioGroup.class);
        target.mMessagesDecisionGroup = Utils.findRequiredViewAsType(source, R.id.radio_group_messages, "field 'mMessagesDecisionGroup'", RadioGroup.class);
    }

    @Override
    public void unbind() {
        ChangeDecisionDialog target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mCallsDecisionGroup = null;
        target.mMessagesDecisionGroup = null;
    }
}
