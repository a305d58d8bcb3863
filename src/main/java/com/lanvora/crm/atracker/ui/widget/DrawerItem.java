package com.lanvora.crm.atracker.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Entry of the navigation drawer; the entry of the screen on show is selected and drawn in bold.
 */
public class DrawerItem extends AppCompatTextView {

    public DrawerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Runs on every change of selection, so deselecting an entry brings back the normal
        // weight.
        setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    }
}
