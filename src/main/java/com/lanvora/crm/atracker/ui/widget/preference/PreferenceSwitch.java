/*
 * Preference row that places a SwitchCompat from the preference_switch layout into the base widget
 * frame. It exposes the switch's checked state and keeps the switch's enabled state in step with
 * the row.
 */
package com.lanvora.crm.atracker.ui.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;

import com.lanvora.crm.atracker.R;

public class PreferenceSwitch extends BasePreference {

    @BindView(R.id.switch_view)
    SwitchCompat switchView;

    public PreferenceSwitch(Context context) {
        super(context);
    }

    public PreferenceSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A real layout id is above zero, so BasePreference.init inflates it before binding, and
     * switchView is therefore found.
     */
    @Override
    protected int getCustomView() {
        return R.layout.preference_switch;
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    public void setChecked(boolean state) {
        switchView.setChecked(state);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        switchView.setEnabled(enabled);
    }
}
