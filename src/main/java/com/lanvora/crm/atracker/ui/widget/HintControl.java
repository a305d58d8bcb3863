package com.lanvora.crm.atracker.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.widget.slide.SlideView;

/**
 * One-time hint over a swipe-to-delete list; dismissing it hides the hint for good.
 */
public class HintControl extends SlideView {

    public HintControl(Context context, ViewGroup container) {
        super(context, R.layout.layout_hint, container);

        getView().findViewById(R.id.hint_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved first, so the hint stays hidden even if the view has no parent to be
                // removed from.
                Preferences.hintShown();
                final ViewGroup parent = (ViewGroup) getView().getParent();
                // The view may already be detached; removal is then skipped.
                if (parent != null) {
                    parent.removeView(getView());
                }
            }
        });
    }

    public boolean isRequired() {
        return Preferences.isShowHint();
    }

    /**
     * Animates only when asked. The same view is returned either way, for the caller to add.
     */
    public View getView(boolean animate) {
        if (animate) {
            getView().startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.bottom_up));
        }
        return getView();
    }
}
