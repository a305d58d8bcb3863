/*
 * Assigns the four views a TrackingRulesFragment uses, looked up by id in the inflated layout,
 * with no click handling, and clears them in unbind. Each lookup throws if its view is missing or
 * has the wrong type. unbind may run only once.
 */
package com.lanvora.crm.atracker.ui.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class TrackingRulesFragment_ViewBinding implements Unbinder {
  private TrackingRulesFragment target;

  public TrackingRulesFragment_ViewBinding(TrackingRulesFragment target, View source) {
    this.target = target;

    target.mEmptyRules = Utils.findRequiredViewAsType(source, R.id.tracking_rules_empty_text, "field 'mEmptyRules'", TextView.class);
    target.mHintLayout = Utils.findRequiredViewAsType(source, R.id.hint_Layout, "field 'mHintLayout'", FrameLayout.class);
    target.mListRules = Utils.findRequiredViewAsType(source, R.id.list_rules, "field 'mListRules'", RecyclerView.class);
    target.mSpinner = Utils.findRequiredViewAsType(source, R.id.spinner, "field 'mSpinner'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    TrackingRulesFragment target = this.target;
    // The target is cleared first, so a second unbind throws instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmptyRules = null;
    target.mHintLayout = null;
    target.mListRules = null;
    target.mSpinner = null;
  }
}
