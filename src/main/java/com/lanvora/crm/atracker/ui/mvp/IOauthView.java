package com.lanvora.crm.atracker.ui.mvp;

import android.webkit.WebViewClient;

/**
 * Screen of the OAuth2 sign-in, driven by Oauth2Presenter.
 */
public interface IOauthView {

    void setWebViewClient(WebViewClient client);

    void showProgress();

    void hideProgress();

    /**
     * Shown once the token is retrieved, and again when a view reattaches while the token is held.
     */
    void showOrgUrlView();

    void hideOrgUrlView();

    void enableConfirmButton();

    void disableConfirmButton();

    void onAuthSuccess();

    void onAuthFailure();

    void showUriValidationError();

    void showUserDoesNotBelongToOrgError();

    void showOrgDoesNotExistError();

    void showAccessDenied();

    void showServerUnavailable();
}
