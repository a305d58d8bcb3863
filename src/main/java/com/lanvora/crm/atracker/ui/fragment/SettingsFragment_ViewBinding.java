/*
 * Connects a SettingsFragment to the views of its inflated layout and later releases them. The
 * constructor finds each required view by id, stores seven of them in the fragment's fields, and
 * gives fifteen views a click listener that calls one of six fragment handlers. Several views
 * share a handler: a rule's text, row and title all call the same method. Every view that gets a
 * listener is also kept in a private field so that unbind can remove exactly those listeners.
 * unbind clears the fragment's fields and listeners and may run only once.
 */
package com.lanvora.crm.atracker.ui.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class SettingsFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound. unbind sets it to null, which is how a second call to unbind is
   * detected and rejected.
   */
  private SettingsFragment target;

  /**
   * Each of these fields keeps one view that received a click listener in the constructor, so
   * unbind can detach exactly that listener later. Views bound only as fields, such as the
   * signature switch, are not kept here.
   */
  private View view7f0901d0;

  private View view7f0901ca;

  private View view7f0901cd;

  private View view7f0901f2;

  private View view7f0901cf;

  private View view7f0901d1;

  private View view7f0901c9;

  private View view7f0901cb;

  private View view7f0901cc;

  private View view7f0901ce;

  private View view7f0901f1;

  private View view7f0901f3;

  private View view7f0901c0;

  private View view7f090077;

  private View view7f0901f6;

  /**
   * Each lookup goes through ButterKnife's required-view helpers, which throw when the id is
   * absent from source or the view has the wrong type. The quoted description names the field or
   * method involved, so the message shows which binding failed.
   */
  public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
    this.target = target;

    View view;
    // The switch is only assigned to a field here; it gets no listener. switchSignature is reached
    // through the signature_toggler view further down.
    target.mSignatureSwitch = Utils.findRequiredViewAsType(source, R.id.signature_switch, "field 'mSignatureSwitch'", SwitchCompat.class);
    // A single lookup serves both the field and the click handler. The description string covers
    // both uses, and castView then checks the type for the field.
    view = Utils.findRequiredView(source, R.id.rule_time_text, "field 'mRuleTimeText' and method 'onRuleTimeClick'");
    target.mRuleTimeText = Utils.castView(view, R.id.rule_time_text, "field 'mRuleTimeText'", TextView.class);
    view7f0901d0 = view;
    // ButterKnife's debouncing listener drops a click that arrives before the previous debounced
    // click has been re-enabled on the main thread. A quick double tap therefore calls
    // onRuleTimeClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRuleTimeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.rule_number_text, "field 'mRuleNumberText' and method 'onRuleNumberClick'");
    target.mRuleNumberText = Utils.castView(view, R.id.rule_number_text, "field 'mRuleNumberText'", TextView.class);
    view7f0901ca = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRuleNumberClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.rule_pending_text, "field 'mRulePendingText' and method 'onRulePendingClick'");
    target.mRulePendingText = Utils.castView(view, R.id.rule_pending_text, "field 'mRulePendingText'", TextView.class);
    view7f0901cd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRulePendingClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.signature_edit_text, "field 'mSignatureText' and method 'onSignatureEditClick'");
    target.mSignatureText = Utils.castView(view, R.id.signature_edit_text, "field 'mSignatureText'", TextView.class);
    view7f0901f2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignatureEditClick();
      }
    });
    // These two views are assigned to fields only and get no click handling in this binding.
    target.mSourceValue = Utils.findRequiredViewAsType(source, R.id.call_recording_source_value, "field 'mSourceValue'", TextView.class);
    target.mCallRecordingSettingsCard = Utils.findRequiredView(source, R.id.call_recording_group, "field 'mCallRecordingSettingsCard'");
    // The rule row, its title and the text bound above all call onRuleTimeClick, so a tap anywhere
    // in that row does the same thing. The number and pending rows below follow the same pattern.
    view = Utils.findRequiredView(source, R.id.rule_time, "method 'onRuleTimeClick'");
    view7f0901cf = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRuleTimeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.rule_time_title, "method 'onRuleTimeClick'");
    view7f0901d1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRuleTimeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.rule_number, "method 'onRuleNumberClick'");
    view7f0901c9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRuleNumberClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.rule_number_title, "method 'onRuleNumberClick'");
    view7f0901cb = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRuleNumberClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.rule_pending, "method 'onRulePendingClick'");
    view7f0901cc = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRulePendingClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.rule_pending_title, "method 'onRulePendingClick'");
    view7f0901ce = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRulePendingClick();
      }
    });
    // The signature row and its title call the same handler as mSignatureText.
    view = Utils.findRequiredView(source, R.id.signature_edit, "method 'onSignatureEditClick'");
    view7f0901f1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignatureEditClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.signature_edit_title, "method 'onSignatureEditClick'");
    view7f0901f3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignatureEditClick();
      }
    });
    // The recording source row and its title are the only two views that call
    // onCallRecordingSourceClick. Neither is kept as a fragment field.
    view = Utils.findRequiredView(source, R.id.recording_source, "method 'onCallRecordingSourceClick'");
    view7f0901c0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCallRecordingSourceClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.call_recording_source_title, "method 'onCallRecordingSourceClick'");
    view7f090077 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCallRecordingSourceClick();
      }
    });
    // A tap on the toggler view, not the SwitchCompat itself, is what reaches switchSignature.
    view = Utils.findRequiredView(source, R.id.signature_toggler, "method 'switchSignature'");
    view7f0901f6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchSignature();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is copied to a local variable and the field is cleared before anything else. A
    // repeated unbind then throws instead of trying to null fields on a fragment that has already
    // been released.
    SettingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // This clears the fragment's references to views, so the fragment no longer holds the old view
    // hierarchy after unbind.
    target.mSignatureSwitch = null;
    target.mRuleTimeText = null;
    target.mRuleNumberText = null;
    target.mRulePendingText = null;
    target.mSignatureText = null;
    target.mSourceValue = null;
    target.mCallRecordingSettingsCard = null;

    // Each listener is removed before its view reference is dropped. This stops a view that is
    // still alive from calling handlers on this fragment after unbinding.
    view7f0901d0.setOnClickListener(null);
    view7f0901d0 = null;
    view7f0901ca.setOnClickListener(null);
    view7f0901ca = null;
    view7f0901cd.setOnClickListener(null);
    view7f0901cd = null;
    view7f0901f2.setOnClickListener(null);
    view7f0901f2 = null;
    view7f0901cf.setOnClickListener(null);
    view7f0901cf = null;
    view7f0901d1.setOnClickListener(null);
    view7f0901d1 = null;
    view7f0901c9.setOnClickListener(null);
    view7f0901c9 = null;
    view7f0901cb.setOnClickListener(null);
    view7f0901cb = null;
    view7f0901cc.setOnClickListener(null);
    view7f0901cc = null;
    view7f0901ce.setOnClickListener(null);
    view7f0901ce = null;
    view7f0901f1.setOnClickListener(null);
    view7f0901f1 = null;
    view7f0901f3.setOnClickListener(null);
    view7f0901f3 = null;
    view7f0901c0.setOnClickListener(null);
    view7f0901c0 = null;
    view7f090077.setOnClickListener(null);
    view7f090077 = null;
    view7f0901f6.setOnClickListener(null);
    view7f0901f6 = null;
  }
}
