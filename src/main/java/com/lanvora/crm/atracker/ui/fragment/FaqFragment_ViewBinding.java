/*
 * Assigns FaqFragment's spinner and FAQ container from the inflated view and sets both to null on
 * unbind.
 */
package com.lanvora.crm.atracker.ui.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class FaqFragment_ViewBinding implements Unbinder {
  private FaqFragment target;

  public FaqFragment_ViewBinding(FaqFragment target, View source) {
    this.target = target;

    target.mSpinner = Utils.findRequiredViewAsType(source, R.id.spinner, "field 'mSpinner'", ProgressBar.class);
    target.mView = Utils.findRequiredViewAsType(source, R.id.main_faq_view, "field 'mView'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    FaqFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Setting target to null first makes a repeated unbind throw instead of running twice.
    this.target = null;

    target.mSpinner = null;
    target.mView = null;
  }
}
