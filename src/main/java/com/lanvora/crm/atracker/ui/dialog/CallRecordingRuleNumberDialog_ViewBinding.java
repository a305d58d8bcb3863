/*
 * Connects the six RadioButton fields of CallRecordingRuleNumberDialog to the views in its
 * inflated layout and routes clicks on each of them to onRadioButtonClick. ButterKnife.bind runs
 * the constructor, which looks up each id in the source view, casts the view and stores it in the
 * target field. It also keeps the view so that unbind() can later remove the listener. unbind()
 * clears the fields and listeners and may run only once.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.view.View;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class CallRecordingRuleNumberDialog_ViewBinding implements Unbinder {
  private CallRecordingRuleNumberDialog target;

  /**
   * Kept only so that unbind() can reach each view and remove its click listener.
   */
  private View choiceNoLimitClickView;
  private View choice10ClickView;
  private View choice25ClickView;
  private View choice50ClickView;
  private View choice75ClickView;
  private View choice100ClickView;

  public CallRecordingRuleNumberDialog_ViewBinding(CallRecordingRuleNumberDialog target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the layout lacks this id, with the description string in the
    // error message.
    view = Utils.findRequiredView(source, R.id.choice_no_limit, "field 'mChoiceNoLimit' and method 'onRadioButtonClick'");
    // castView throws if the view with this id is not a RadioButton.
    target.mChoiceNoLimit = Utils.castView(view, R.id.choice_no_limit, "field 'mChoiceNoLimit'", RadioButton.class);
    choiceNoLimitClickView = view;
    // DebouncingOnClickListener ignores further clicks, from any view using it, until a reset
    // posted to the main thread has run, so a quick double tap reaches onRadioButtonClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // Passes the clicked view itself, which onRadioButtonClick compares by identity with the
        // bound fields.
        target.onRadioButtonClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.choice_10, "field 'mChoice10' and method 'onRadioButtonClick'");
    target.mChoice10 = Utils.castView(view, R.id.choice_10, "field 'mChoice10'", RadioButton.class);
    choice10ClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onRadioButtonClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.choice_25, "field 'mChoice25' and method 'onRadioButtonClick'");
    target.mChoice25 = Utils.castView(view, R.id.choice_25, "field 'mChoice25'", RadioButton.class);
    choice25ClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onRadioButtonClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.choice_50, "field 'mChoice50' and method 'onRadioButtonClick'");
    target.mChoice50 = Utils.castView(view, R.id.choice_50, "field 'mChoice50'", RadioButton.class);
    choice50ClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onRadioButtonClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.choice_75, "field 'mChoice75' and method 'onRadioButtonClick'");
    target.mChoice75 = Utils.castView(view, R.id.choice_75, "field 'mChoice75'", RadioButton.class);
    choice75ClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onRadioButtonClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.choice_100, "field 'mChoice100' and method 'onRadioButtonClick'");
    target.mChoice100 = Utils.castView(view, R.id.choice_100, "field 'mChoice100'", RadioButton.class);
    choice100ClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onRadioButtonClick(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    CallRecordingRuleNumberDialog target = this.target;
    // A second unbind() call fails here, because target is cleared on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields leaves the dialog holding no references to the layout's views after
    // unbinding.
    target.mChoiceNoLimit = null;
    target.mChoice10 = null;
    target.mChoice25 = null;
    target.mChoice50 = null;
    target.mChoice75 = null;
    target.mChoice100 = null;

    // Removing the listeners drops the views' references to the dialog through the anonymous
    // listener objects.
    choiceNoLimitClickView.setOnClickListener(null);
    choiceNoLimitClickView = null;
    choice10ClickView.setOnClickListener(null);
    choice10ClickView = null;
    choice25ClickView.setOnClickListener(null);
    choice25ClickView = null;
    choice50ClickView.setOnClickListener(null);
    choice50ClickView = null;
    choice75ClickView.setOnClickListener(null);
    choice75ClickView = null;
    choice100ClickView.setOnClickListener(null);
    choice100ClickView = null;
  }
}
