/*
 * Holds a view inflated from a layout id and binds the annotated fields of this object, or of a
 * subclass, against that view.
 */
package com.lanvora.crm.atracker.ui.widget.slide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

public class SlideView {

    protected Context mContext;
    private View mView;

    public SlideView(Context context, int layoutResId, ViewGroup container) {
        mContext = context;
        // Passing false means the container only supplies layout params. The caller must add
        // getView() to a parent itself.
        mView = LayoutInflater.from(context).inflate(layoutResId, container, false);

        ButterKnife.bind(this, mView);
    }

    public View getView() {
        return mView;
    }
}
