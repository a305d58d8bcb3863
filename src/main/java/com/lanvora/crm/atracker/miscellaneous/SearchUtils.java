package com.lanvora.crm.atracker.miscellaneous;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvora.crm.atracker.listener.OnEditTextFocusChangeListener;

import java.lang.reflect.Field;

public class SearchUtils {
    /**
     * Clears the cursor drawable resource of the search field via reflection and
     * sets an onFocusChange listener on it.
     */
    public static void setupSearchFiled(EditText searchField, Context context) {
        // Setting the cursor drawable resource to 0 removes the custom cursor drawable; a missing
        // field or denied access is ignored so the listener is still attached.
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(searchField, 0);
        } catch (Exception ignored) {
        }
        searchField.setOnFocusChangeListener(new OnEditTextFocusChangeListener(context));
    }
}
