/*
 * Connects ConnectionSettingsDialog's annotated fields and click handlers to the views in its
 * inflated layout. The constructor finds each required view by id and casts it to the field's
 * type. For the four clickable views it also keeps a reference and installs a click listener that
 * forwards to the dialog's handler method. unbind reverses this by nulling the target's fields and
 * detaching those listeners, and it can succeed only once.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.ui.widget.preference.PreferenceSwitch;

public class ConnectionSettingsDialog_ViewBinding implements Unbinder {
  private ConnectionSettingsDialog target;

  /**
   * Views that carry click listeners, kept only so unbind can remove those listeners again.
   */
  private View crmOnlineOptionView;
  private View crmOnpremiseOptionView;
  private View trustAllView;
  private View determineCrmView;

  /**
   * If an id is absent from the layout, findRequiredView throws an exception naming the field and
   * method given in its description string. A layout mismatch therefore fails here rather than as
   * a later null field.
   */
  public ConnectionSettingsDialog_ViewBinding(final ConnectionSettingsDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.crm_online_option, "field 'mCrmOnlineRadio' and method 'onCrmVersionChanged'");
    target.mCrmOnlineRadio = Utils.castView(view, R.id.crm_online_option, "field 'mCrmOnlineRadio'", RadioButton.class);
    crmOnlineOptionView = view;
    // DebouncingOnClickListener ignores further clicks until the current one has been handled, so
    // a rapid double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCrmVersionChanged();
      }
    });
    // Both connection radios forward to onCrmVersionChanged, so clicking either one re-evaluates
    // which controls are visible.
    view = Utils.findRequiredView(source, R.id.crm_onpremise_option, "field 'mCrmOnpremiseRadio' and method 'onCrmVersionChanged'");
    target.mCrmOnpremiseRadio = Utils.castView(view, R.id.crm_onpremise_option, "field 'mCrmOnpremiseRadio'", RadioButton.class);
    crmOnpremiseOptionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCrmVersionChanged();
      }
    });
    // Views without handlers are looked up and cast in one step and are not kept here.
    target.mOffice365Creds = Utils.findRequiredViewAsType(source, R.id.office_365_creds, "field 'mOffice365Creds'", RadioButton.class);
    target.mLiveIdCreds = Utils.findRequiredViewAsType(source, R.id.live_id_creds, "field 'mLiveIdCreds'", RadioButton.class);
    target.mCredentialsChoice = Utils.findRequiredViewAsType(source, R.id.credentials_choice, "field 'mCredentialsChoice'", RadioGroup.class);
    view = Utils.findRequiredView(source, R.id.preference_trust_all, "field 'mTrustAllSwitch' and method 'onTrustAllChanged'");
    target.mTrustAllSwitch = Utils.castView(view, R.id.preference_trust_all, "field 'mTrustAllSwitch'", PreferenceSwitch.class);
    trustAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTrustAllChanged();
      }
    });
    target.mContent = Utils.findRequiredViewAsType(source, R.id.dialog_content, "field 'mContent'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.determine_crm, "field 'mDetermineCrm' and method 'onDetermineCrmClick'");
    target.mDetermineCrm = Utils.castView(view, R.id.determine_crm, "field 'mDetermineCrm'", Button.class);
    determineCrmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDetermineCrmClick();
      }
    });
    target.mCredsLabel = Utils.findRequiredViewAsType(source, R.id.creds_label, "field 'mCredsLabel'", TextView.class);
  }

  /**
   * Clears the stored target first, so a second call hits the null check and throws. Nulling the
   * fields stops the dialog from holding its views. Detaching the listeners stops the views from
   * calling back into the dialog.
   */
  @Override
  public void unbind() {
    ConnectionSettingsDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCrmOnlineRadio = null;
    target.mCrmOnpremiseRadio = null;
    target.mOffice365Creds = null;
    target.mLiveIdCreds = null;
    target.mCredentialsChoice = null;
    target.mTrustAllSwitch = null;
    target.mContent = null;
    target.mDetermineCrm = null;
    target.mCredsLabel = null;

    crmOnlineOptionView.setOnClickListener(null);
    crmOnlineOptionView = null;
    crmOnpremiseOptionView.setOnClickListener(null);
    crmOnpremiseOptionView = null;
    trustAllView.setOnClickListener(null);
    trustAllView = null;
    determineCrmView.setOnClickListener(null);
    determineCrmView = null;
  }
}
