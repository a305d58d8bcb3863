/*
 * Extends the base binding with the switch field, and super binds the title and summary first.
 */
package com.lanvora.crm.atracker.ui.widget.preference;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class PreferenceSwitch_ViewBinding extends BasePreference_ViewBinding {
  private PreferenceSwitch target;

  public PreferenceSwitch_ViewBinding(PreferenceSwitch target) {
    this(target, target);
  }

  public PreferenceSwitch_ViewBinding(PreferenceSwitch target, View source) {
    super(target, source);

    this.target = target;

    target.switchView = Utils.findRequiredViewAsType(source, R.id.switch_view, "field 'switchView'", SwitchCompat.class);
  }

  @Override
  public void unbind() {
    PreferenceSwitch target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The switch field is cleared before super.unbind clears the base fields. Each level keeps its
    // own target, so each level rejects a repeated unbind.
    target.switchView = null;

    super.unbind();
  }
}
