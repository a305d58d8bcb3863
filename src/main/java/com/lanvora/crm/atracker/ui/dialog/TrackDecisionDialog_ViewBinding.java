/*
 * ButterKnife binding that finds the remember checkbox in the dialog layout and stores it in
 * TrackDecisionDialog's field; unbind nulls the field, and a second unbind throws
 * IllegalStateException.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.view.View;
import android.widget.CheckBox;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class TrackDecisionDialog_ViewBinding implements Unbinder {
  private TrackDecisionDialog target;

  public TrackDecisionDialog_ViewBinding(TrackDecisionDialog target, View source) {
    this.target = target;

    // Throws if the layout lacks this id or the view is not a CheckBox.
    target.mRememberMeCheckBox = Utils.findRequiredViewAsType(source, R.id.decision_dialog_remember_check_box, "field 'mRememberMeCheckBox'", CheckBox.class);
  }

  @Override
  public void unbind() {
    TrackDecisionDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRememberMeCheckBox = null;
  }
}
