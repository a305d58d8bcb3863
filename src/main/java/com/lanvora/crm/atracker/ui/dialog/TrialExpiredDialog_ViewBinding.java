/*
 * ButterKnife binding for TrialExpiredDialog: it stores the check button and progress bar in the
 * dialog's fields and routes button clicks to checkLicense. unbind clears both fields and the
 * click listener, and throws IllegalStateException if called twice.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class TrialExpiredDialog_ViewBinding implements Unbinder {
  private TrialExpiredDialog target;

  private View checkLicenseView;

  public TrialExpiredDialog_ViewBinding(final TrialExpiredDialog target, View source) {
    this.target = target;

    View view;
    // One lookup serves both the field and the click handler; the view is kept so unbind can
    // detach the listener.
    view = Utils.findRequiredView(source, R.id.check_license, "field 'mCheckLicenseBtn' and method 'checkLicense'");
    target.mCheckLicenseBtn = Utils.castView(view, R.id.check_license, "field 'mCheckLicenseBtn'", Button.class);
    checkLicenseView = view;
    // DebouncingOnClickListener drops taps that arrive before the next main-thread frame, which
    // limits repeated syncs from quick double taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.checkLicense();
      }
    });
    target.mCheckLicenseProgress = Utils.findRequiredViewAsType(source, R.id.progress_check_license, "field 'mCheckLicenseProgress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    TrialExpiredDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCheckLicenseBtn = null;
    target.mCheckLicenseProgress = null;

    checkLicenseView.setOnClickListener(null);
    checkLicenseView = null;
  }
}
