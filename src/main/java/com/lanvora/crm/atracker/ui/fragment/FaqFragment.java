/*
 * Shows the FAQ page by loading a bundled HTML file into a WebView. The WebView is created only
 * once the fragment's enter animation ends, and a spinner is visible while the animation runs. The
 * flow is: onCreateView inflates and binds the views, onCreateAnimation attaches the listener, and
 * that listener calls loadPage on the animation's end. With no animation (nextAnim 0) or on exit,
 * nothing here starts the load.
 */
package com.lanvora.crm.atracker.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.ui.activity.MainActivity;

/**
 * Fragment for displaying frequently asked questions.
 */
public class FaqFragment extends BaseFragment{

    /**
     * Empty container that receives the WebView built in loadPage.
     */
    @BindView(R.id.main_faq_view) FrameLayout mView;
    @BindView(R.id.spinner) ProgressBar mSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faq, container, false);
        // Binding fills mView and mSpinner before any animation callback reads them.
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim){
        // nextAnim 0 means no animation resource, so null is returned and no listener is attached.
        Animation animation = nextAnim == 0 ? null : AnimationUtils.loadAnimation(getActivity(), nextAnim);
        if(animation!=null&&enter){
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mSpinner.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Deferring the WebView to the animation's end keeps its creation and load out
                    // of the transition.
                    loadPage();
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        return animation;
    }

    /**
     * Each call creates a new WebView and adds it to mView, so a second call would add a second
     * child.
     */
    private void loadPage(){
        WebView webView = new WebView(getContext());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_res/raw/faq.htm");

        webView.setVisibility(View.GONE);
        mView.addView(webView);
        webView.setVisibility(View.VISIBLE);
        // Hides the spinner as soon as the WebView is added, without waiting for the page to
        // finish loading.
        mSpinner.setVisibility(View.GONE);
    }

    @Override
    public int getActiveItemId() {
        return MainActivity.DRAWER_ITEM_FAQ;
    }

    @Override
    public int getTitle() {
        return R.string.faq_drawer_title;
    }

}
