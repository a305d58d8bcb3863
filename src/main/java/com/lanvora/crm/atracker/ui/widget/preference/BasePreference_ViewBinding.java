/*
 * Unbinder that looks up BasePreference's title and summary fields by id in a source view and
 * clears them again on unbind. findRequiredViewAsType fails when an id is missing or has the wrong
 * type.
 */
package com.lanvora.crm.atracker.ui.widget.preference;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class BasePreference_ViewBinding implements Unbinder {
  private BasePreference target;

  public BasePreference_ViewBinding(BasePreference target) {
    // The preference is its own source view, matching ButterKnife.bind(this).
    this(target, target);
  }

  public BasePreference_ViewBinding(BasePreference target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.pref_title, "field 'mTitle'", TextView.class);
    target.mSummary = Utils.findRequiredViewAsType(source, R.id.pref_summary, "field 'mSummary'", TextView.class);
  }

  @Override
  public void unbind() {
    BasePreference target = this.target;
    // target is nulled on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mSummary = null;
  }
}
