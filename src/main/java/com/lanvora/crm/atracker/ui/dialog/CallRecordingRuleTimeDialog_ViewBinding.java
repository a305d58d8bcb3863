/*
 * Connects the seven choice radio buttons in CallRecordingRuleTimeDialog's layout to its fields
 * and routes every click on them to its onRadioButtonClick method. The constructor looks up,
 * casts, stores and wires each button in turn. unbind undoes all of that and can run only once,
 * because it clears the target reference it checks.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.view.View;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class CallRecordingRuleTimeDialog_ViewBinding implements Unbinder {
    /**
     * The dialog being bound. unbind sets it to null, and that null is how a second unbind call is
     * detected.
     */
    private CallRecordingRuleTimeDialog target;

    /**
     * Each button is kept here as well as in the dialog, so unbind can still reach it to remove
     * its listener after the dialog's fields are cleared.
     */
    private View view7f09009d;
    private View view7f090092;
    private View view7f09009a;
    private View view7f090093;
    private View view7f090096;
    private View view7f090098;
    private View view7f090094;

    /**
     * findRequiredView throws IllegalStateException quoting the description if an id is absent
     * under source, and castView throws if the view is not a RadioButton. A layout missing any of
     * the seven ids therefore fails here, not at the first click.
     */
    public CallRecordingRuleTimeDialog_ViewBinding(final CallRecordingRuleTimeDialog target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.choice_never, "field 'mChoiceNever' and method 'onRadioButtonClick'");
        target.mChoiceNever = Utils.castView(view, R.id.choice_never, "field 'mChoiceNever'", RadioButton.class);
        view7f09009d = view;
        // The debouncing listener ignores a click that arrives before the main thread has
        // re-enabled an earlier debounced click, so a quick double tap reaches onRadioButtonClick
        // only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onRadioButtonClick(clicked);
            }
        });
        // All seven buttons share one handler, so the dialog must tell the choices apart by the
        // view it receives.
        view = Utils.findRequiredView(source, R.id.choice_1d, "field 'mChoice1d' and method 'onRadioButtonClick'");
        target.mChoice1d = Utils.castView(view, R.id.choice_1d, "field 'mChoice1d'", RadioButton.class);
        view7f090092 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onRadioButtonClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.choice_7d, "field 'mChoice7d' and method 'onRadioButtonClick'");
        target.mChoice7d = Utils.castView(view, R.id.choice_7d, "field 'mChoice7d'", RadioButton.class);
        view7f09009a = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onRadioButtonClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.choice_1m, "field 'mChoice1m' and method 'onRadioButtonClick'");
        target.mChoice1m = Utils.castView(view, R.id.choice_1m, "field 'mChoice1m'", RadioButton.class);
        view7f090093 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onRadioButtonClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.choice_3m, "field 'mChoice3m' and method 'onRadioButtonClick'");
        target.mChoice3m = Utils.castView(view, R.id.choice_3m, "field 'mChoice3m'", RadioButton.class);
        view7f090096 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onRadioButtonClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.choice_6m, "field 'mChoice6m' and method 'onRadioButtonClick'");
        target.mChoice6m = Utils.castView(view, R.id.choice_6m, "field 'mChoice6m'", RadioButton.class);
        view7f090098 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onRadioButtonClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.choice_1y, "field 'mChoice1y' and method 'onRadioButtonClick'");
        target.mChoice1y = Utils.castView(view, R.id.choice_1y, "field 'mChoice1y'", RadioButton.class);
        view7f090094 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onRadioButtonClick(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        CallRecordingRuleTimeDialog target = this.target;
        // A second unbind finds target null and throws instead of doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Dialog fields are cleared first, so any use of them after unbind sees null.
        target.mChoiceNever = null;
        target.mChoice1d = null;
        target.mChoice7d = null;
        target.mChoice1m = null;
        target.mChoice3m = null;
        target.mChoice6m = null;
        target.mChoice1y = null;

        // Each anonymous listener captured the dialog, so removing it stops the button view from
        // holding the dialog. The stored view is then dropped too.
        view7f09009d.setOnClickListener(null);
        view7f09009d = null;
        view7f090092.setOnClickListener(null);
        view7f090092 = null;
        view7f09009a.setOnClickListener(null);
        view7f09009a = null;
        view7f090093.setOnClickListener(null);
        view7f090093 = null;
        view7f090096.setOnClickListener(null);
        view7f090096 = null;
        view7f090098.setOnClickListener(null);
        view7f090098 = null;
        view7f090094.setOnClickListener(null);
        view7f090094 = null;
    }
}
