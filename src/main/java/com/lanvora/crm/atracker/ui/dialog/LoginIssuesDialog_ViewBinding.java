/*
 * Binds LoginIssuesDialog's two text fields and its settings button by id, and fails with an
 * exception if any of them is missing from the layout. The button gets a debouncing click listener
 * that calls openConnectionSettingsDialog, so rapid repeat taps run the handler once. unbind nulls
 * the target's fields and then detaches that listener. A second unbind throws because the first
 * one clears the stored target.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class LoginIssuesDialog_ViewBinding implements Unbinder {
  private LoginIssuesDialog target;

  /**
   * Held only so unbind can remove the click listener installed on it.
   */
  private View openConnectionSettingsView;

  public LoginIssuesDialog_ViewBinding(final LoginIssuesDialog target, View source) {
    this.target = target;

    View view;
    target.mAdvices = Utils.findRequiredViewAsType(source, R.id.advices_text, "field 'mAdvices'", TextView.class);
    target.mErrorText = Utils.findRequiredViewAsType(source, R.id.error_text, "field 'mErrorText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.open_connection_settings_dialog, "field 'mOpenConnectionSettings' and method 'openConnectionSettingsDialog'");
    target.mOpenConnectionSettings = Utils.castView(view, R.id.open_connection_settings_dialog, "field 'mOpenConnectionSettings'", Button.class);
    openConnectionSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openConnectionSettingsDialog();
      }
    });
  }

  @Override
  public void unbind() {
    LoginIssuesDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAdvices = null;
    target.mErrorText = null;
    target.mOpenConnectionSettings = null;

    openConnectionSettingsView.setOnClickListener(null);
    openConnectionSettingsView = null;
  }
}
