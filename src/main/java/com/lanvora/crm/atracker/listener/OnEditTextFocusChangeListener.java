package com.lanvora.crm.atracker.listener;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows the soft keyboard when an edit text gains focus and hides it when the focus leaves.
 */
public class OnEditTextFocusChangeListener implements View.OnFocusChangeListener {

    private final Context context;

    public OnEditTextFocusChangeListener(Context context) {
        this.context = context;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, and focus changes then do nothing.
        if (imm == null) {
            return;
        }
        if (hasFocus) {
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Uses the view's window token, so the view must still be attached to a window.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
