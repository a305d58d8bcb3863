package com.lanvora.crm.atracker.ui.presenter;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvora.crm.atracker.connection.Oauth2Operation;
import com.lanvora.crm.atracker.connection.rest.callback.AuthCallback;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.mvp.IOauthView;
import com.lanvora.crm.atracker.utils.CrmOnlineValidator;

/**
 * Adapts Oauth2Operation to the sign-in screen: the web client hands the redirect with the code
 * to the operation, then the organization URL is asked for and checked with WhoAmI. The view is
 * held only while attached, so results arriving without a view are dropped.
 */
public class Oauth2Presenter implements AuthCallback {

    /**
     * Holds this presenter weakly, so the presenter must be kept by its fragment.
     */
    private final Oauth2Operation mOperation = new Oauth2Operation();
    /**
     * Null while no view is attached, so every call on it is guarded.
     */
    private IOauthView mView;
    /**
     * True from token retrieval until sign-in succeeds or fails, so a reattached view shows the
     * URL form again.
     */
    private boolean mTokenRetrieved;

    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Only the redirect that carries the sign-in result is taken over; every other URL
            // loads in the web view.
            if (mOperation.isOAuth2Successful(url)) {
                if (mView != null) {
                    mView.showProgress();
                }
                // startAuth runs before the token request. A failure later resets the state it
                // sets, through onAuthEnded.
                mOperation.startAuth();
                mOperation.retrieveToken(url);
                // Returning true keeps the web view from loading the redirect itself.
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            if (mView != null) {
                mView.showProgress();
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            if (mView != null) {
                mView.hideProgress();
            }
        }
    };

    public Oauth2Presenter() {
        mOperation.setCallback(this);
    }

    public void onViewAttached(IOauthView view) {
        mView = view;
        view.setWebViewClient(mWebViewClient);
        // A token retrieved while no view was attached still brings up the URL form.
        if (mTokenRetrieved) {
            view.showOrgUrlView();
        }
    }

    public void onViewDetached() {
        mView = null;
    }

    public void onUrlConfirmed(String url) {
        if (mView == null) {
            return;
        }
        final Uri uri = Uri.parse(url);
        if (!CrmOnlineValidator.isUriValid(uri)) {
            mView.showUriValidationError();
            return;
        }
        // Only the organization root is kept: it is the base URL of the Web API.
        Preferences.setUrl(uri.getScheme() + "://" + uri.getAuthority() + "/");
        // The button stays disabled until WhoAmI reports an organization error, which enables it
        // again.
        mView.disableConfirmButton();
        mView.showProgress();
        mOperation.requestWhoAmI();
    }

    /**
     * Ends a failed sign-in; the connection state left at PROGRESS by startAuth is reset.
     */
    private void onAuthEnded() {
        mTokenRetrieved = false;
        Preferences.setConnectionState(Preferences.ConnectionState.FAILURE);
    }

    @Override
    public void onTokenRetrieved() {
        mTokenRetrieved = true;
        if (mView != null) {
            mView.hideProgress();
            mView.showOrgUrlView();
        }
    }

    @Override
    public void onSuccess() {
        // Cleared so that a later attach does not show the URL form again.
        mTokenRetrieved = false;
        if (mView != null) {
            mView.hideProgress();
            mView.onAuthSuccess();
        }
    }

    @Override
    public void onUserDoesNotBelongToOrgError() {
        // The token stays held, so only the URL is asked for again and the sign-in is not ended.
        if (mView != null) {
            mView.hideProgress();
            mView.showUserDoesNotBelongToOrgError();
            mView.showOrgUrlView();
            mView.enableConfirmButton();
        }
    }

    @Override
    public void onOrgDoesNotExistError() {
        if (mView != null) {
            mView.hideProgress();
            mView.showOrgDoesNotExistError();
            mView.showOrgUrlView();
            mView.enableConfirmButton();
        }
    }

    @Override
    public void onAccessDenied() {
        onAuthEnded();
        if (mView != null) {
            mView.hideProgress();
            mView.showAccessDenied();
        }
    }

    @Override
    public void onServerUnavailable() {
        onAuthEnded();
        if (mView != null) {
            mView.hideProgress();
            mView.showServerUnavailable();
        }
    }

    @Override
    public void onUnhandledError() {
        onAuthEnded();
        if (mView != null) {
            mView.hideProgress();
            mView.onAuthFailure();
        }
    }

    @Override
    public void onRedirectedUrlDoesNotContainCode() {
        // A redirect with no code ends the sign-in like any unhandled error.
        onUnhandledError();
    }
}
