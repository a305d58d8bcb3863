/*
 * A login screen that edits a server URL, a user name and a password, writes each edit straight
 * into Preferences, and starts a ConnectionThread to log in when Connect is pressed. The thread
 * reports back through the three-argument onNewConnectionState, which moves to the UI thread and
 * routes to success, failure or reset handling. Each of those routes ends in the private
 * one-argument onNewConnectionState, which redraws the hints, the button text, the settings menu
 * item and whether the fields are enabled. The connection state stored in Preferences is what the
 * button check, the field reload and the menu read, so it has to be updated before those run.
 * Field listeners are attached once per inflated view set from onResume, and once the user is
 * logged in the same button signs out.
 */
package com.lanvora.crm.atracker.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.connection.ConnectionThread;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.listener.ConfigurationSuccessListener;
import com.lanvora.crm.atracker.listener.LoginListener;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.InternetUtils;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.activity.FlurryActivity;
import com.lanvora.crm.atracker.ui.activity.MainActivity;
import com.lanvora.crm.atracker.ui.dialog.ConnectionSettingsDialog;
import com.lanvora.crm.atracker.ui.dialog.LoginIssuesDialog;
import com.lanvora.crm.atracker.ui.flurry.Constants;
import com.lanvora.crm.atracker.ui.flurry.FlurryHelper;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class LoginFragment extends BaseFragment implements ConnectionThread.ConnectionThreadListener {

    /**
     * State last applied to the views: seeded from Preferences in onCreateView and overwritten by
     * every redraw; onCreateView reads it to decide whether to redraw straight away.
     */
    private Preferences.ConnectionState mConnectionState;
    /**
     * Guards setFieldsListeners: addTextChangedListener appends rather than replaces, so a second
     * pass over the same views would make each edit run every watcher twice.
     */
    private boolean mListenersSet;
    private boolean mAttachedHttps;
    /**
     * Options menu kept from onCreateOptionsMenu so the redraw can toggle the settings item later;
     * it stays null until the menu is created, which the redraw checks.
     */
    private Menu mMenu;

    /**
     * Told of both a successful login and a sign-out; null until setLogoutListener is called, and
     * every call site checks for null.
     */
    private LoginListener mLoginListener;
    /**
     * Told only of a successful login; null until setTrackDecisionListener is called.
     */
    private ConfigurationSuccessListener mConfigurationSuccessListener;

    /**
     * Most recently started login thread; each Connect press replaces it, and onStop interrupts
     * whichever one is held.
     */
    private ConnectionThread mConnectionThread;

    /**
     * These view fields are filled by LoginFragment_ViewBinding during ButterKnife.bind and set
     * back to null by its unbind, so they are usable only between the two.
     */
    @BindView(R.id.parent_view)
    FrameLayout mParentView;
    @BindView(R.id.url_edit)
    EditText mUrlEdit;
    @BindView(R.id.username_edit)
    EditText mUsernameEdit;
    @BindView(R.id.password_edit)
    EditText mPasswordEdit;
    @BindView(R.id.connect_btn)
    Button mConnect;

    @BindView(R.id.url_hint)
    TextView mUrlHint;
    @BindView(R.id.username_hint)
    TextView mUsernameHint;
    @BindView(R.id.password_hint)
    TextView mPasswordHint;

    @BindView(R.id.username_title)
    TextView mUserNameTitle;
    @BindView(R.id.password_title)
    TextView mPasswordTitle;
    @BindView(R.id.url_title)
    TextView mUrlTitle;

    /**
     * Shown and hidden only through showProgress and hideProgress, which null-check both views
     * first.
     */
    @BindView(R.id.progress_bar)
    ProgressBar mProgress;
    @BindView(R.id.dimmed_background)
    View mDimmedBackground;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootLayout = inflater.inflate(R.layout.fragment_login, container, false);
        // Read before binding; later checks such as checkAndDisableConnectBtn read Preferences
        // directly rather than this copy.
        this.mConnectionState = Preferences.getConnectionState();
        // Must come before every view access below, since the bound fields are null until this
        // call fills them.
        ButterKnife.bind(this, rootLayout);
        // The views are new (also for the retained instance after rotation), so onResume must
        // attach their listeners again.
        mListenersSet = false;

        // Without this, onCreateOptionsMenu is never called and the settings item never appears.
        setHasOptionsMenu(true);

        if (mConnectionState == Preferences.ConnectionState.SUCCESS
                || mConnectionState == Preferences.ConnectionState.PROGRESS) {
            // A stored PROGRESS is left from an attempt that never finished (the app was stopped
            // or killed), so it is reset to NONE; as for NONE, the user has not logged in.
            if (mConnectionState == Preferences.ConnectionState.PROGRESS) {
                Preferences.setConnectionState(Preferences.ConnectionState.NONE);
                mConnectionState = Preferences.ConnectionState.NONE;
                FlurryActivity.END_SESSION = false;
            }
            // Redraws for SUCCESS (password row hidden, sign-out text, fields disabled) or for the
            // reset NONE; a stored NONE or FAILURE is drawn later when onResume redraws.
            onNewConnectionState(mConnectionState);
        } else {
            // Only reached when the stored state is neither SUCCESS nor PROGRESS;
            // FlurryActivity.END_SESSION is cleared before the user has logged in.
            FlurryActivity.END_SESSION = false;
        }

        // Fills the fields before onResume attaches listeners, so on these fresh views the setText
        // calls reach no watcher and write nothing back.
        updateScreen();
        // Installs the eye icon as the right compound drawable, which the password touch listener
        // reads; it must exist before onResume attaches that listener.
        updatePasswordLayout();
        // The instance, with its thread reference and flags, survives configuration changes while
        // onCreateView rebuilds the views each time.
        setRetainInstance(true);
        checkAndDisableConnectBtn();
        return rootLayout;
    }

    /**
     * Enables Connect only when the stored state is not PROGRESS, a user name and password are
     * stored, and either CRM Online is used or a URL is stored; e.g. online mode, empty URL, user
     * "bob", password "x" gives enabled, while on-premise with an empty URL gives disabled. It
     * reads Preferences, not the fields, so the watchers save text before calling it.
     */
    private void checkAndDisableConnectBtn() {
        if (Preferences.getConnectionState() == Preferences.ConnectionState.PROGRESS)
        {
            mConnect.setEnabled(false);
        } else if ((!Preferences.getUseCrmOnline() && Preferences.getUrl().length() == 0) ||
                Preferences.getCryptedPassword().length() == 0 ||
                Preferences.getCryptedUserName().length() == 0) {
            mConnect.setEnabled(false);
        } else {
            mConnect.setEnabled(true);
        }
        // The background colour follows the enabled flag, so a disabled button also looks
        // disabled.
        int color = ContextCompat.getColor(getContext(), mConnect.isEnabled()
                ? R.color.primary : R.color.primary_disabled);
        mConnect.setBackgroundColor(color);
    }

    private void setFieldsListeners() {
        if (!mListenersSet) {
            // Enter on key-up moves focus to the user name; the key-down is not consumed and falls
            // through to default handling.
            mUrlEdit.setOnKeyListener(new View.OnKeyListener() {
                                          @Override
                                          public boolean onKey(View v,
                                                               int keyCode,
                                                               KeyEvent event) {
                                              if (event.getAction() == KeyEvent.ACTION_UP
                                                  && keyCode == KeyEvent.KEYCODE_ENTER) {
                                                  mUsernameEdit.requestFocus(View.FOCUS_RIGHT);
                                                  return true;
                                              }
                                              return false;
                                          }
                                      });
            mUrlEdit.addTextChangedListener(new TextWatcher() {
                private boolean mDeleting;

                @Override
                public void beforeTextChanged(CharSequence chars, int start, int count, int after) {
                    mDeleting = after == 0;
                }

                @Override
                public void onTextChanged(CharSequence chars, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (!mAttachedHttps &&
                            !mDeleting &&
                            !mUrlEdit.getText().toString().startsWith("http")) {
                        String url = "https://" + editable.toString();
                        mAttachedHttps = true;
                        mUrlEdit.setText(url);
                        // After setText the caret is placed explicitly at the end so typing
                        // continues after the typed character.
                        mUrlEdit.setSelection(url.length());
                    }
                    // Every edit is saved at once, so the button check and a later Connect see the
                    // current URL.
                    Preferences.setUrl(mUrlEdit.getText().toString());
                    checkAndDisableConnectBtn();
                }
            });
            mUsernameEdit.setOnKeyListener(new View.OnKeyListener() {
                                          @Override
                                          public boolean onKey(View v,
                                                               int keyCode,
                                                               KeyEvent event) {
                                              if (event.getAction() == KeyEvent.ACTION_UP
                                                  && keyCode == KeyEvent.KEYCODE_ENTER) {
                                                  mPasswordEdit.requestFocus(View.FOCUS_RIGHT);
                                                  return true;
                                              }
                                              return false;
                                          }
                                      });
            mUsernameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence chars, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence chars, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Saved on each edit, like the URL, before the button is rechecked.
                    Preferences.setCryptedUserName(editable.toString());
                    checkAndDisableConnectBtn();
                }
            });
            mPasswordEdit.setOnKeyListener(new View.OnKeyListener() {
                                               @Override
                                               public boolean onKey(View v,
                                                                    int keyCode,
                                                                    KeyEvent event) {
                                                   if (event.getAction() == KeyEvent.ACTION_UP
                                                       && keyCode == KeyEvent.KEYCODE_ENTER) {
                                                       // Enter on the password submits the form just as the
                                                       // Connect button would, then moves focus onto the
                                                       // button.
                                                       onConnectClick();
                                                       mConnect.requestFocus();
                                                       return true;
                                                   }
                                                   return false;
                                               }
                                           });
            mPasswordEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Only an ACTION_UP whose raw x lies within the right drawable's width of
                        // the field's right edge counts as an icon tap (e.g. right 1000 and icon
                        // width 48 gives x from 952); index 2 of getCompoundDrawables is the right
                        // drawable. Other touches return false so normal cursor placement still
                        // happens.
                        if (event.getRawX() >= (mPasswordEdit.getRight() -
                                                mPasswordEdit.getCompoundDrawables()[2]
                                                        .getBounds()
                                                        .width())) {
                            // Flips the stored flag, then redraws both the masking and the icon
                            // from it.
                            Preferences.setShowPassword(!Preferences.getShowPassword());
                            updatePasswordLayout();
                            return true;
                        }
                    }
                    return false;
                }
            });
            mPasswordEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence chars, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence chars, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    Preferences.setCryptedPassword(editable.toString());
                    checkAndDisableConnectBtn();
                }
            });
            mListenersSet = true;
        }
    }

    @Override
    public void onResume() {
        // Refills the fields and redraws from the stored state on every resume, then attaches
        // listeners; on later resumes the listeners are already on these views, so the refill
        // passes through the watchers and stores the same text again.
        super.onResume();
        updateScreen();
        onNewConnectionState(Preferences.getConnectionState());
        setFieldsListeners();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the most recent thread is interrupted and the reference is kept; how the thread
        // reacts is up to ConnectionThread.
        if (mConnectionThread != null) {
            mConnectionThread.interrupt();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        inflater.inflate(R.menu.menu_settings, menu);

        mMenu = menu;
        MenuItem settingsItem = menu.findItem(R.id.menu_settings);
        boolean connected = Preferences.getConnectionState() == Preferences.ConnectionState.SUCCESS;
        boolean progress = Preferences.getConnectionState() == Preferences.ConnectionState.PROGRESS;
        // Settings are offered only while idle: hidden once logged in and while a login runs.
        settingsItem.setVisible(!connected && !progress);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home button behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menu_settings) {
            ConnectionSettingsDialog dialog = new ConnectionSettingsDialog(getActivity(), mParentView);
            // Cancelling the settings dialog reloads the fields and hints from Preferences and
            // redraws as NONE; the failure path's settings dialog does the same.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    updateScreen();
                    onNewConnectionState(Preferences.ConnectionState.NONE);
                }
            });
            dialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads every field and label from Preferences: the URL row is hidden in CRM Online mode,
     * and the user name hints choose among three strings, on-premise, online with Office365, or
     * online otherwise.
     */
    private void updateScreen() {
        mUrlHint.setVisibility(Preferences.getUseCrmOnline() ? View.GONE : View.VISIBLE);
        mUrlEdit.setVisibility(Preferences.getUseCrmOnline() ? View.GONE : View.VISIBLE);
        mUrlTitle.setVisibility(!Preferences.getUseCrmOnline() ? View.VISIBLE : View.GONE);

        // Only the stored state decides the title, not mConnectionState.
        if (Preferences.getConnectionState() == Preferences.ConnectionState.SUCCESS) {
            mUserNameTitle.setText(R.string.connection_success_username_title);
        } else {
            mUserNameTitle.setText(R.string.connection_username_title);
        }

        mUsernameEdit.setHint(Preferences.getUseCrmOnline() ?
                              (Preferences.getAuthType() == AuthType.Office365 ?
                               R.string.connection_crmOnline365usernameETHint :
                               R.string.connection_crmOnlineLiveIdETHint) :
                              R.string.connection_onPremiseUserNameETHint);

        mUsernameHint.setText(Preferences.getUseCrmOnline() ?
                              (Preferences.getAuthType() == AuthType.Office365 ?
                               R.string.connection_crmOnline365usernameHint :
                               R.string.connection_crmOnlineLiveIdHint) :
                              R.string.connection_onPremiseUserNameHint);

        // Overwrites whatever is typed; where watchers are attached, each setText goes through
        // them and saves the text back.
        mUrlEdit.setText(Preferences.getUrl());
        mUsernameEdit.setText(Preferences.getCryptedUserName());
        mPasswordEdit.setText(Preferences.getCryptedPassword());
    }

    private void updatePasswordLayout() {
        // A null transformation shows the password as plain text; otherwise it is masked.
        mPasswordEdit.setTransformationMethod(Preferences.getShowPassword()
                                              ? null
                                              : new PasswordTransformationMethod());

        // The icon shows the action a tap performs: hide while the password is visible, show while
        // it is masked.
        Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(),
                                                                      Preferences.getShowPassword()
                                                                      ? R.drawable.icon_hide_password
                                                                      : R.drawable.icon_show_password));
        // Shifts the icon 6 px left while keeping its intrinsic size; e.g. a 48 px wide icon gets
        // horizontal bounds -6 to 42.
        icon.setBounds(new Rect(-6,
                                0,
                                icon.getIntrinsicWidth() - 6,
                                icon.getIntrinsicHeight()));
        // setCompoundDrawables uses the bounds just set, unlike the WithIntrinsicBounds variant,
        // so setBounds has to come first.
        mPasswordEdit.setCompoundDrawables(null,
                                           null,
                                           icon,
                                           null);
    }

    /**
     * Shows the spinner and sets the dim overlay to 0.3 alpha; hideProgress undoes both.
     */
    private void showProgress() {
        if (mProgress != null) {
            mProgress.setVisibility(View.VISIBLE);
        }
        if (mDimmedBackground != null) {
            mDimmedBackground.setAlpha(0.3f);
        }
    }

    private void hideProgress() {
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
        if (mDimmedBackground != null) {
            mDimmedBackground.setAlpha(0.0f);
        }
    }

    @Override
    public void onNewConnectionState(final Preferences.ConnectionState connectionState,
                                     final String message,
                                     final String organizationFriendlyName) {

        // Without an attached activity there is no UI thread to post to, so the update is dropped;
        // the next onResume redraws from the stored state.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The callback may come from the connection thread, so all view work is posted to the UI
        // thread.
        activity.runOnUiThread(() -> {
            switch (connectionState) {
                case SUCCESS:
                    onSuccessConnectionState(message);
                    break;
                case PROGRESS:
                    showProgress();
                    // The one-argument overload is the private redraw, not a recursive call back
                    // into this method.
                    onNewConnectionState(connectionState);
                    break;
                case FAILURE:
                    onFailureConnectionState(message);
                    break;
                case NONE:
                    hideProgress();
                    // In the NONE case the message is toasted before the layout is reset.
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    onNewConnectionState(Preferences.ConnectionState.NONE);
                    break;
                default:
                    // Any other value is only logged with its message and organization name; the
                    // views stay as they were.
                    Logger.logMessage("LoginFragment.onNewConnectionState: receive wrong state "
                                      + connectionState
                                      + ", message="
                                      + message
                                      + ", organizationFriendlyName="
                                      + organizationFriendlyName);
            }
        });

    }

    /**
     * The stored state is set to SUCCESS before finish and before either listener is notified, so
     * anything they read from Preferences already sees the logged-in state.
     */
    private void onSuccessConnectionState(String message) {
        hideProgress();
        // Closes the timed login event before logging the success event.
        FlurryAgent.endTimedEvent(Constants.EVENT_LOGIN);
        FlurryHelper.logEvent(Constants.EVENT_LOGIN_SUCCESS);
        onNewConnectionState(Preferences.ConnectionState.SUCCESS);
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        Preferences.setConnectionState(Preferences.ConnectionState.SUCCESS);
        finish();

        if (mConfigurationSuccessListener != null) {
            mConfigurationSuccessListener.onConfigurationSuccess();
        }
        if (mLoginListener != null) {
            mLoginListener.onLoginStatusChanged();
        }
    }

    private void onFailureConnectionState(String message) {
        hideProgress();
        FlurryAgent.endTimedEvent(Constants.EVENT_LOGIN);
        // The failure event carries the message, URL, a configuration label and the user name;
        // e.g. CRM Online with Office365 auth is labelled "CRM Online office 365".
        HashMap<String, String> params = new HashMap<>();
        params.put(Constants.PARAMETER_LOGIN_FAIL_REASON, message);
        params.put(Constants.PARAMETER_LOGIN_FAIL_URL, Preferences.getUrl());
        params.put(Constants.PARAMETER_LOGIN_FAIL_CRM_CONFIG, Preferences.getUseCrmOnline()
                                                             ? (Preferences.getAuthType() == AuthType.Office365
                                                                ? "CRM Online office 365"
                                                                : "CRM Online")
                                                             : "CRM On Premise");
        params.put(Constants.PARAMETER_LOGIN_FAIL_USERNAME, Preferences.getCryptedUserName());
        FlurryHelper.logEvent(Constants.EVENT_LOGIN_FAILED,
                              params);
        // FAILURE re-enables the fields and shows the connect text again, so the input can be
        // corrected.
        onNewConnectionState(Preferences.ConnectionState.FAILURE);

        LoginIssuesDialog loginIssuesDialog = new LoginIssuesDialog(getActivity(),
                                                                    mParentView,
                                                                    getProgressBar(),
                                                                    getDimBackground(),
                                                                    message);

        // The issues dialog's settings action opens the same ConnectionSettingsDialog as the menu,
        // with the same cancel handling.
        loginIssuesDialog.attachConnectionDialogClickListener(() -> {
            ConnectionSettingsDialog connectionSettingsDialog = new ConnectionSettingsDialog(getActivity(),
                                                                                             mParentView);
            connectionSettingsDialog.setOnCancelListener(dialog -> {
                updateScreen();
                onNewConnectionState(Preferences.ConnectionState.NONE);
            });
            connectionSettingsDialog.show();
        });
        loginIssuesDialog.show();
    }

    @OnClick(R.id.connect_btn)
    public void onConnectClick() {
        // Once logged in, the button means sign out.
        if (Preferences.getConnectionState() == Preferences.ConnectionState.SUCCESS) {
            signOut();
            return;
        }

        // With no network nothing is saved or started; only a toast is shown.
        if (!InternetUtils.hasAvailableNetwork(getActivity())) {
            Toast.makeText(getActivity(),
                           getString(R.string.connection_please_enable_network),
                           Toast.LENGTH_LONG).show();
            return;
        }

        // Stores what is on screen right before the thread starts, independent of the watchers.
        Preferences.setUrl(mUrlEdit.getText().toString());
        Preferences.setCryptedUserName(mUsernameEdit.getText().toString());
        Preferences.setCryptedPassword(mPasswordEdit.getText().toString());

        FlurryHelper.logEvent(Constants.EVENT_LOGIN);

        // A new thread for each press replaces the reference; this fragment receives its state
        // callbacks.
        mConnectionThread = new ConnectionThread(getActivity(), LoginFragment.this);
        mConnectionThread.start();
    }

    /**
     * Stores the listener called once on login success; returns this so setters can be chained.
     */
    public LoginFragment setTrackDecisionListener(ConfigurationSuccessListener listener) {
        mConfigurationSuccessListener = listener;
        return this;
    }

    /**
     * Stores the listener called on login success and on sign-out; returns this for chaining.
     */
    public LoginFragment setLogoutListener(LoginListener listener) {
        mLoginListener = listener;
        return this;
    }

    /**
     * Redraws the form for a state: hints and the settings item show only when idle (neither
     * SUCCESS nor PROGRESS), the password row hides only on SUCCESS, and the fields are editable
     * only when idle. For PROGRESS, for example, the hints vanish, the password stays visible but
     * disabled, and the button shows the progress text.
     */
    private void onNewConnectionState(Preferences.ConnectionState connectionState) {
        mConnectionState = connectionState;
        final boolean isConnected = connectionState == Preferences.ConnectionState.SUCCESS;
        final boolean isConnecting = connectionState == Preferences.ConnectionState.PROGRESS;


        // The URL hint is left alone in CRM Online mode, where updateScreen has already hidden it.
        if (!Preferences.getUseCrmOnline()) {
            mUrlHint.setVisibility(!isConnected && !isConnecting ? View.VISIBLE : View.GONE);
        }
        mPasswordHint.setVisibility(!isConnected && !isConnecting ? View.VISIBLE : View.GONE);
        mUsernameHint.setVisibility(!isConnected && !isConnecting ? View.VISIBLE : View.GONE);

        if (isConnected) {
            mPasswordEdit.setVisibility(View.GONE);
            mPasswordTitle.setVisibility(View.GONE);
        } else {
            mPasswordEdit.setVisibility(View.VISIBLE);
            mPasswordTitle.setVisibility(View.VISIBLE);
        }
        mConnect.setText(isConnected
                         ? R.string.connection_sign_out
                         : isConnecting ?
                           R.string.connection_progress :
                           R.string.connection_connect_title);
        // Whether the button is enabled still comes from the stored state in Preferences, not from
        // this parameter.
        checkAndDisableConnectBtn();
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.menu_settings);
            if (item != null) {
                item.setVisible(!isConnected && !isConnecting);
            }
        }

        setFieldsEnabled(!isConnected && !isConnecting);
    }

    /**
     * Uses the secondary text colour for titles and fields when disabled and the primary colour
     * when enabled.
     */
    private void setFieldsEnabled(boolean enable) {
        int color = ContextCompat.getColor(getContext(),
                                           enable
                                           ? R.color.text_color_primary
                                           : R.color.text_color_secondary);
        mUrlTitle.setTextColor(color);
        mUserNameTitle.setTextColor(color);
        mPasswordTitle.setTextColor(color);

        mUrlEdit.setTextColor(color);
        mUsernameEdit.setTextColor(color);
        mPasswordEdit.setTextColor(color);

        mUrlEdit.setEnabled(enable);
        mPasswordEdit.setEnabled(enable);
        mUsernameEdit.setEnabled(enable);
    }

    /**
     * Clears the user id to -1, both organization names and the stored password, sets the stored
     * state to NONE, then redraws and refills the fields; the URL and user name stay stored for
     * the next login.
     */
    private void signOut() {
        FlurryHelper.logEvent(Constants.EVENT_LOGOUT);
        Preferences.setCurrentUserId(-1);
        Preferences.setOrganizationName(null);
        Preferences.setOrganizationFriendlyName(null);
        Preferences.setCryptedPassword(null);
        Preferences.setConnectionState(Preferences.ConnectionState.NONE);
        onNewConnectionState(Preferences.ConnectionState.NONE);

        // Runs after Preferences is cleared, so the password field is refilled from the cleared
        // value.
        updateScreen();

        // Only the login listener hears about sign-out; the configuration listener is not called
        // here.
        if (mLoginListener != null) {
            mLoginListener.onLoginStatusChanged();
        }
    }

    /**
     * Names the configuration drawer item as this screen's item.
     */
    @Override
    public int getActiveItemId() {
        return MainActivity.DRAWER_ITEM_CONFIGURATION;
    }

    @Override
    public int getTitle() {
        return R.string.configuration_drawer_title;
    }
}
