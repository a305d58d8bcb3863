package com.lanvora.crm.atracker.ui.widget;

import android.text.TextWatcher;

/**
 * TextWatcher for users that only react once the text has changed.
 */
public abstract class AfterTextChangedListener implements TextWatcher {

    /**
     * Left empty, so subclasses implement only afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
