/*
 * Connects GlobalRuleFragment's three view fields to views found by id in the inflated layout, and
 * clears them again on unbind. findRequiredViewAsType throws, naming the field, if an id is absent
 * or the view has another type. unbind drops the target reference before nulling the fields, so a
 * second call fails the null check with IllegalStateException.
 */
package com.lanvora.crm.atracker.ui.fragment;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class GlobalRuleFragment_ViewBinding implements Unbinder {
  private GlobalRuleFragment target;

  @UiThread
  public GlobalRuleFragment_ViewBinding(GlobalRuleFragment target, View source) {
    this.target = target;

    target.mCallsDecisionGroup = Utils.findRequiredViewAsType(source, R.id.radio_group_calls, "field 'mCallsDecisionGroup'", RadioGroup.class);
    target.confirmButton = Utils.findRequiredViewAsType(source, R.id.confirm_button, "field 'confirmButton'", TextView.class);
    target.mMessagesDecisionGroup = Utils.findRequiredViewAsType(source, R.id.radio_group_messages, "field 'mMessagesDecisionGroup'", RadioGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GlobalRuleFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCallsDecisionGroup = null;
    target.confirmButton = null;
    target.mMessagesDecisionGroup = null;
  }
}
