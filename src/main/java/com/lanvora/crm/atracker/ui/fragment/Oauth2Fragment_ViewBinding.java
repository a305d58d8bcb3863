/*
 * Connects Oauth2Fragment's view fields to views in the inflated layout. OK clicks go to
 * onUrlConfirmedClick through a debouncing click listener. unbind reverses all of this and may run
 * only once.
 */
package com.lanvora.crm.atracker.ui.fragment;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class Oauth2Fragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; the null check there makes a second unbind throw.
   */
  private Oauth2Fragment target;

  /**
   * Holds the OK button so that unbind can remove the click listener it set.
   */
  private View btnOkView;

  public Oauth2Fragment_ViewBinding(final Oauth2Fragment target, View source) {
    this.target = target;

    // The findRequired lookups throw when the layout lacks the id or the view has the wrong type,
    // so a layout change shows up at bind time.
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'mWebView'", WebView.class);
    target.mProgressBar = Utils.findRequiredView(source, R.id.progress, "field 'mProgressBar'");
    target.mOrgUrlView = Utils.findRequiredView(source, R.id.organization_enter_url, "field 'mOrgUrlView'");
    target.mInputUrl = Utils.findRequiredViewAsType(source, R.id.organization_enter_url_input, "field 'mInputUrl'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'mBtnOk' and method 'onUrlConfirmedClick'");
    target.mBtnOk = Utils.castView(view, R.id.btn_ok, "field 'mBtnOk'", Button.class);
    btnOkView = view;
    // The debouncing listener drops rapid repeated taps, so one burst of taps confirms the URL
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUrlConfirmedClick();
      }
    });
  }

  @Override
  public void unbind() {
    Oauth2Fragment target = this.target;
    // Guards against unbinding twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebView = null;
    target.mProgressBar = null;
    target.mOrgUrlView = null;
    target.mInputUrl = null;
    target.mBtnOk = null;

    // Detaches the click listener so the button no longer calls back into the fragment.
    btnOkView.setOnClickListener(null);
    btnOkView = null;


  }
}
