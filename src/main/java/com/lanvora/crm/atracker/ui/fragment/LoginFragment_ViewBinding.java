/*
 * Connects LoginFragment's view fields to the views found in the inflated layout and routes clicks
 * on the connect button to onConnectClick; unbind reverses both. Each lookup is required: a
 * missing id or a view of the wrong type makes the constructor throw instead of leaving a field
 * null. The button is remembered so unbind can take its click listener off again, and unbind may
 * run only once.
 */
package com.lanvora.crm.atracker.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class LoginFragment_ViewBinding implements Unbinder {
  private LoginFragment target;

  /**
   * The connect button, held only so unbind can remove its click listener.
   */
  private View view2131296423;

  public LoginFragment_ViewBinding(final LoginFragment target, View source) {
    this.target = target;

    View view;
    target.mParentView = Utils.findRequiredViewAsType(source, R.id.parent_view, "field 'mParentView'", FrameLayout.class);
    // One lookup serves both the mConnect field and the click binding.
    view = Utils.findRequiredView(source, R.id.connect_btn, "field 'mConnect' and method 'onConnectClick'");
    target.mConnect = Utils.castView(view, R.id.connect_btn, "field 'mConnect'", Button.class);
    view2131296423 = view;
    // A debouncing listener drops further clicks until the main thread has run again, so a quick
    // double tap calls onConnectClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onConnectClick();
      }
    });
    target.mUrlEdit = Utils.findRequiredViewAsType(source, R.id.url_edit, "field 'mUrlEdit'", EditText.class);
    target.mUsernameEdit = Utils.findRequiredViewAsType(source, R.id.username_edit, "field 'mUsernameEdit'", EditText.class);
    target.mPasswordEdit = Utils.findRequiredViewAsType(source, R.id.password_edit, "field 'mPasswordEdit'", EditText.class);
    target.mUrlHint = Utils.findRequiredViewAsType(source, R.id.url_hint, "field 'mUrlHint'", TextView.class);
    target.mUsernameHint = Utils.findRequiredViewAsType(source, R.id.username_hint, "field 'mUsernameHint'", TextView.class);
    target.mPasswordHint = Utils.findRequiredViewAsType(source, R.id.password_hint, "field 'mPasswordHint'", TextView.class);
    target.mUserNameTitle = Utils.findRequiredViewAsType(source, R.id.username_title, "field 'mUserNameTitle'", TextView.class);
    target.mPasswordTitle = Utils.findRequiredViewAsType(source, R.id.password_title, "field 'mPasswordTitle'", TextView.class);
    target.mUrlTitle = Utils.findRequiredViewAsType(source, R.id.url_title, "field 'mUrlTitle'", TextView.class);
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgress'", ProgressBar.class);
    // Bound as a plain View, so no type check or cast is applied.
    target.mDimmedBackground = Utils.findRequiredView(source, R.id.dimmed_background, "field 'mDimmedBackground'");
  }

  @Override
  public void unbind() {
    LoginFragment target = this.target;
    // A second unbind throws, since target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mParentView = null;
    target.mConnect = null;
    target.mUrlEdit = null;
    target.mUsernameEdit = null;
    target.mPasswordEdit = null;
    target.mUrlHint = null;
    target.mUsernameHint = null;
    target.mPasswordHint = null;
    target.mUserNameTitle = null;
    target.mPasswordTitle = null;
    target.mUrlTitle = null;
    target.mProgress = null;
    target.mDimmedBackground = null;

    // Removing the listener drops the button's reference to the fragment through target.
    view2131296423.setOnClickListener(null);
    view2131296423 = null;
  }
}
