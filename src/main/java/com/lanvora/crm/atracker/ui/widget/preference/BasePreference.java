/*
 * A settings row that inflates a shared title-and-summary layout into itself, optionally adds a
 * subclass layout into its widget frame, binds the two text views with ButterKnife, and then
 * applies the title and summary from XML attributes. Subclasses supply that extra layout by
 * overriding getCustomView. Because init runs from the superclass constructor, the override runs
 * before the subclass's own field initializers and constructor body. Enabling or disabling the row
 * switches both texts between the primary and secondary colours.
 */
package com.lanvora.crm.atracker.ui.widget.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvora.crm.atracker.R;

public class BasePreference extends LinearLayout {

    @BindView(R.id.pref_title) TextView mTitle;
    @BindView(R.id.pref_summary) TextView mSummary;

    private int mLockedColor;
    private int mEnabledColor;

    public BasePreference(Context context) {
        super(context);
        init(context, null);
    }

    public BasePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BasePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * -1 means no extra layout, since init inflates the value only when it is above zero.
     */
    protected int getCustomView() {
        return -1;
    }

    protected void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.preference_default, this, true);

        final int custom = getCustomView();
        if (custom > 0) {
            final LinearLayout widgetFrame = findViewById(R.id.widget_frame);
            inflater.inflate(custom, widgetFrame, true);
        }

        // Binding has to come after both inflations so that views from the subclass layout are
        // found as well. setTitle and setSummary below rely on the bound fields.
        ButterKnife.bind(this);

        mLockedColor = ContextCompat.getColor(getContext(), R.color.text_color_secondary);
        mEnabledColor = ContextCompat.getColor(getContext(), R.color.text_color_primary);

        // With attrs null, as from the one-argument constructor, getString returns null for both
        // attributes, so the title and summary start hidden.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.BasePreference);
        try {
            setTitle(styledAttributes.getString(R.styleable.BasePreference_prefTitle));
            setSummary(styledAttributes.getString(R.styleable.BasePreference_prefSummary));
        } finally {
            styledAttributes.recycle();
        }
    }

    /**
     * Returns the title text, not the summary.
     */
    public String getText() {
        return mTitle.getText().toString();
    }

    public void setTitle(String title) {
        // Null or empty text sets the view to GONE, so an absent title takes no space in the row.
        mTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        mTitle.setText(title);
    }

    public void setSummary(String text) {
        mSummary.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        mSummary.setText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mTitle.setTextColor(enabled ? mEnabledColor : mLockedColor);
        mSummary.setTextColor(enabled ? mEnabledColor : mLockedColor);
    }
}
