/*
 * Attaches the name, calls-decision and messages-decision TextViews and the photo ImageView of a
 * tracking-rule row to a TrackingRulesAdapter.ViewHolder, and clears them all on unbind.
 */
package com.lanvora.crm.atracker.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class TrackingRulesAdapter$ViewHolder_ViewBinding implements Unbinder {
  private TrackingRulesAdapter.ViewHolder target;

  @UiThread
  public TrackingRulesAdapter$ViewHolder_ViewBinding(TrackingRulesAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mName = Utils.findRequiredViewAsType(source, R.id.tracking_rule_name, "field 'mName'", TextView.class);
    target.mCallsDecision = Utils.findRequiredViewAsType(source, R.id.tracking_rule_calls_decision, "field 'mCallsDecision'", TextView.class);
    target.mMessagesDecision = Utils.findRequiredViewAsType(source, R.id.tracking_rule_messages_decision, "field 'mMessagesDecision'", TextView.class);
    // Unlike the three text fields, the photo must be an ImageView; a missing id or a wrong type
    // makes the lookup throw.
    target.mImage = Utils.findRequiredViewAsType(source, R.id.tracking_rule_photo, "field 'mImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TrackingRulesAdapter.ViewHolder target = this.target;
    // target is cleared before the fields, so calling unbind twice throws rather than silently
    // repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mName = null;
    target.mCallsDecision = null;
    target.mMessagesDecision = null;
    target.mImage = null;
  }
}
