/*
 * Runs the OAuth2 sign-in screen, which has a WebView that posts to the auth endpoint and a panel
 * where the user can type an organization URL. The presenter is created once in onCreate, attached
 * to this view in onCreateView and detached in onDestroyView. While attached, it drives the screen
 * through the IOauthView callbacks: progress, switching between the panel and the WebView, the OK
 * button state and error dialogs. A text watcher enables OK only for HTTPS input, and OK hands the
 * typed text to the presenter. A new WebView client, an auth failure and some errors each reload
 * the sign-in page through restoreWebView.
 */
package com.lanvora.crm.atracker.ui.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.connection.CookieHelper;
import com.lanvora.crm.atracker.connection.rest.auth.OAuth2;
import com.lanvora.crm.atracker.listener.ConfigurationSuccessListener;
import com.lanvora.crm.atracker.ui.activity.MainActivity;
import com.lanvora.crm.atracker.ui.mvp.IOauthView;
import com.lanvora.crm.atracker.ui.presenter.Oauth2Presenter;
import com.lanvora.crm.atracker.ui.widget.AfterTextChangedListener;

public class Oauth2Fragment extends BaseFragment implements IOauthView {
    /**
     * These view fields are assigned by ButterKnife.bind in onCreateView and cleared when the
     * bindings are unbound, so they are usable only while a view exists.
     */
    @BindView(R.id.web_view) WebView mWebView;
    @BindView(R.id.progress) View mProgressBar;
    @BindView(R.id.organization_enter_url) View mOrgUrlView;
    @BindView(R.id.organization_enter_url_input) EditText mInputUrl;
    @BindView(R.id.btn_ok) Button mBtnOk;

    /**
     * Kept in a field so that onDestroyView removes the same watcher instance that onCreateView
     * added; a new watcher is made for each view.
     */
    private TextWatcher mTextChangedListener;
    /**
     * Stays null when the host activity does not implement the listener, and onAuthSuccess checks
     * for that before calling it.
     */
    private ConfigurationSuccessListener mConfigSuccessListener;
    /**
     * Lives as long as the fragment instance, so it survives view recreation; each onCreateView
     * attaches it and each onDestroyView detaches it.
     */
    private Oauth2Presenter mPresenter;

    public static Oauth2Fragment newInstance() {
        return new Oauth2Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new Oauth2Presenter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        // The instanceof test is also false when there is no activity, which leaves the listener
        // null.
        if(activity instanceof ConfigurationSuccessListener) {
            mConfigSuccessListener = (ConfigurationSuccessListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_oauth2, container, false);
        ButterKnife.bind(this, view);

        mTextChangedListener = new AfterTextChangedListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                checkOkBtnAvailability();
            }
        };
        mInputUrl.addTextChangedListener(mTextChangedListener);
        // Attached only after binding and adding the watcher, so any presenter callback can
        // already use the bound views.
        mPresenter.onViewAttached(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The watcher is removed before the presenter is detached, so a late text change cannot
        // reach a detached presenter.
        mInputUrl.removeTextChangedListener(mTextChangedListener);
        mPresenter.onViewDetached();
    }

    @OnClick(R.id.btn_ok)
    public void onUrlConfirmedClick() {
        String url = mInputUrl.getText().toString();
        // Passes the raw, untrimmed text; checkOkBtnAvailability enables the button only for input
        // that passes the HTTPS check.
        mPresenter.onUrlConfirmed(url);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // The client is set before restoreWebView posts the request, so the new client sees that
        // navigation.
        mWebView.setWebViewClient(client);
        restoreWebView();
    }

    @Override
    public void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void showOrgUrlView() {
        mOrgUrlView.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);
    }

    @Override
    public void hideOrgUrlView() {
        mOrgUrlView.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
    }

    @Override
    public void enableConfirmButton() {
        mBtnOk.setEnabled(true);
    }

    @Override
    public void disableConfirmButton() {
        mBtnOk.setEnabled(false);
    }

    @Override
    public void onAuthSuccess() {
        TrackerApplication.showToast(R.string.connection_state_successful);
        // finish from the base class runs before the configuration listener is notified.
        finish();
        if (mConfigSuccessListener != null) {
            mConfigSuccessListener.onConfigurationSuccess();
        }
    }

    @Override
    public void onAuthFailure() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_authorization_failed_title)
                .setMessage(R.string.dialog_authorization_failed_message)
                .setPositiveButton(R.string.ok_btn, null)
                .create()
                .show();
        // Resets the input and disables OK, switches back to the WebView and starts the sign-in
        // page again from scratch.
        clearOrgUrl();
        hideOrgUrlView();
        restoreWebView();
    }

    @Override
    public void showUriValidationError() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_url_validation_error_title)
                .setMessage(R.string.dialog_url_validation_error_message)
                .setPositiveButton(R.string.ok_btn, null)
                .create()
                .show();
    }

    @Override
    public void showUserDoesNotBelongToOrgError() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_user_does_not_belong_to_org_title)
                .setMessage(R.string.dialog_user_does_not_belong_to_org_message)
                .setPositiveButton(R.string.ok_btn, null)
                .create()
                .show();
    }

    @Override
    public void showOrgDoesNotExistError() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_org_does_not_exist_title)
                .setMessage(getString(R.string.dialog_org_does_not_exist_message))
                .setPositiveButton(R.string.ok_btn, null)
                .create()
                .show();
    }

    @Override
    public void showAccessDenied() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_error_access_denied_title)
                .setMessage(getString(R.string.dialog_error_access_denied_message))
                .setPositiveButton(R.string.ok_btn, null)
                .create()
                .show();
        // Reloads the sign-in page after the dialog is shown, so the user can try again.
        restoreWebView();
    }

    @Override
    public void showServerUnavailable() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_error_server_unavailable_title)
                .setMessage(getString(R.string.dialog_error_server_unavailable_title))
                .setPositiveButton(R.string.ok_btn, null)
                .create()
                .show();
        restoreWebView();
    }

    private void restoreWebView() {
        // Clears stored cookies first, so the posted sign-in request starts without cookies from
        // an earlier session.
        CookieHelper.clearAllCookies(mWebView.getContext());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Sends the sign-in page request as a POST to OAuth2.authEndpoint, with
        // OAuth2.authPostParams as its body.
        mWebView.postUrl(OAuth2.authEndpoint(), OAuth2.authPostParams());
    }

    private void checkOkBtnAvailability() {
        String enteredUrl = mInputUrl.getText().toString();
        mBtnOk.setEnabled(URLUtil.isHttpsUrl(enteredUrl));
    }

    private void clearOrgUrl() {
        // Setting empty text also fires the watcher; the explicit disable keeps OK off whatever
        // the watcher decides.
        mInputUrl.setText("");
        mBtnOk.setEnabled(false);
    }

    @Override
    public int getActiveItemId() {
        return MainActivity.DRAWER_ITEM_CONFIGURATION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTitle() {
        return R.string.configuration_drawer_title;
    }
}
