/*
 * Binds RulePendingDialog's four radio fields to views found by id in the inflated layout. It
 * routes each view's clicks to onRadioButtonClick through a debouncing listener. unbind reverses
 * both steps once and refuses a second call. The constructor runs from ButterKnife.bind in the
 * dialog's constructor, so the fields are ready before setDecisions uses them.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.view.View;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class RulePendingDialog_ViewBinding implements Unbinder {
  private RulePendingDialog target;

  /**
   * View references are kept separately so unbind can detach listeners after the dialog's fields
   * have been nulled.
   */
  private View choice3mView;
  private View choice10mView;
  private View choiceHourView;
  private View choiceDayView;

  public RulePendingDialog_ViewBinding(final RulePendingDialog target, View source) {
    this.target = target;

    View view;
    // Throws with this description if the id is absent, which makes a layout mismatch fail at bind
    // time rather than later.
    view = Utils.findRequiredView(source, R.id.choice_3m, "field 'mChoice3m' and method 'onRadioButtonClick'");
    target.mChoice3m = Utils.castView(view, R.id.choice_3m, "field 'mChoice3m'", RadioButton.class);
    choice3mView = view;
    // ButterKnife's debouncing listener drops clicks that arrive before the previous one has been
    // handled, so a fast double tap saves only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRadioButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.choice_10m, "field 'mChoice10m' and method 'onRadioButtonClick'");
    target.mChoice10m = Utils.castView(view, R.id.choice_10m, "field 'mChoice10m'", RadioButton.class);
    choice10mView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRadioButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.choice_h, "field 'mChoiceHour' and method 'onRadioButtonClick'");
    target.mChoiceHour = Utils.castView(view, R.id.choice_h, "field 'mChoiceHour'", RadioButton.class);
    choiceHourView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRadioButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.choice_d, "field 'mChoiceDay' and method 'onRadioButtonClick'");
    target.mChoiceDay = Utils.castView(view, R.id.choice_d, "field 'mChoiceDay'", RadioButton.class);
    choiceDayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRadioButtonClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    RulePendingDialog target = this.target;
    // A null target means unbind already ran, so a repeated call fails loudly instead of touching
    // cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mChoice3m = null;
    target.mChoice10m = null;
    target.mChoiceHour = null;
    target.mChoiceDay = null;

    // Removing the listeners stops stray clicks from calling into a dialog that is no longer
    // bound.
    choice3mView.setOnClickListener(null);
    choice3mView = null;
    choice10mView.setOnClickListener(null);
    choice10mView = null;
    choiceHourView.setOnClickListener(null);
    choiceHourView = null;
    choiceDayView.setOnClickListener(null);
    choiceDayView = null;
  }
}
