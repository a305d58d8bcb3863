/*
 * Hosts the navigation drawer and a single content container (R.id.activity_content), and turns
 * drawer taps, launch-intent extras and the stored connection state into fragments shown there. On
 * the first resume it opens the call log as the root screen. It then opens either a login screen,
 * the pre-configuration activity, or a CRM-creation screen built from call data carried by the
 * intent. Every fragment swap goes through openFragment, which stores its target in mNewFragment
 * and mClear for startFragmentTransaction; non-root screens are pushed under the back-stack name
 * "tag1", so a clearing open pops them all. Back presses, permission results and activity results
 * are first offered to the drawer, the current fragment or BillingController before the default
 * handling runs.
 */
package com.lanvora.crm.atracker.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.connection.rest.auth.OAuth2;
import com.lanvora.crm.atracker.connection.rest.callback.LogoutCallback;
import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.data.PhoneActivityInfo;
import com.lanvora.crm.atracker.licensing.LicenseManager;
import com.lanvora.crm.atracker.licensing.billing.BillingController;
import com.lanvora.crm.atracker.listener.ConfigurationSuccessListener;
import com.lanvora.crm.atracker.listener.LoginListener;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.CrashUtils;
import com.lanvora.crm.atracker.miscellaneous.PermissionManager;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.miscellaneous.Preferences.ConnectionState;
import com.lanvora.crm.atracker.ui.adapter.CallRecordingHistoryAdapter;
import com.lanvora.crm.atracker.ui.dialog.BaseCustomDialog;
import com.lanvora.crm.atracker.ui.dialog.RateDialog;
import com.lanvora.crm.atracker.ui.dialog.SendEmailDialog;
import com.lanvora.crm.atracker.ui.fragment.AboutFragment;
import com.lanvora.crm.atracker.ui.fragment.BaseFragment;
import com.lanvora.crm.atracker.ui.fragment.CallLogFragment;
import com.lanvora.crm.atracker.ui.fragment.CallRecordingHistoryFragment;
import com.lanvora.crm.atracker.ui.fragment.CreateCrmFragment;
import com.lanvora.crm.atracker.ui.fragment.FaqFragment;
import com.lanvora.crm.atracker.ui.fragment.GlobalRuleFragment;
import com.lanvora.crm.atracker.ui.fragment.LoginFragment;
import com.lanvora.crm.atracker.ui.fragment.MessageLogFragment;
import com.lanvora.crm.atracker.ui.fragment.Oauth2Fragment;
import com.lanvora.crm.atracker.ui.fragment.PendingActivitiesFragment;
import com.lanvora.crm.atracker.ui.fragment.PurchaseFragment;
import com.lanvora.crm.atracker.ui.fragment.SettingsFragment;
import com.lanvora.crm.atracker.ui.fragment.TrackingRulesFragment;
import com.lanvora.crm.atracker.ui.widget.DrawerItem;

import java.util.List;

public class MainActivity extends FlurryActivity implements ConfigurationSuccessListener
{
    public static final int GLOBAL_DRAWER_ITEM_RULES = 11;

    public static final int DRAWER_ITEM_SETTINGS = 10;
    public static final int DRAWER_ITEM_ABOUT = 9;
    public static final int DRAWER_ITEM_SEND_LOG = 8;
    public static final int DRAWER_ITEM_PURCHASE = 7;
    public static final int DRAWER_ITEM_FAQ = 6;
    public static final int DRAWER_ITEM_CALL_RECORDING = 5;
    public static final int DRAWER_ITEM_CONFIGURATION = 4;
    public static final int DRAWER_ITEM_PENDING = 3;
    public static final int DRAWER_ITEM_RULES = 2;
    public static final int DRAWER_ITEM_MESSAGE_LOG = 1;
    public static final int DRAWER_ITEM_CALL_LOG = 0;

    /**
     * Stays null until initDrawer runs, which is why onPostCreate, onConfigurationChanged and
     * onOptionsItemSelected check it first.
     */
    private androidx.appcompat.app.ActionBarDrawerToggle mDrawerToggle;
    @BindView(R.id.drawer_layout)
    androidx.drawerlayout.widget.DrawerLayout mDrawerLayout;
    @BindView(R.id.left_drawer)
    ScrollView mDrawerListView;
    /**
     * The order of these ids defines the indices used by setActiveItem and the DRAWER_ITEM
     * constants, so reordering the list without renumbering the constants selects or hides the
     * wrong item.
     */
    @BindViews({R.id.drawer_item_call_log, R.id.drawer_item_messages_log, R.id.drawer_item_rules, R.id.drawer_item_pending,
            R.id.drawer_item_login, R.id.drawer_item_call_recording, R.id.drawer_item_faq,
            R.id.drawer_item_buy, R.id.drawer_item_send_log, R.id.drawer_item_about, R.id.drawer_item_settings, R.id.drawer_global_item_rules})
    List<DrawerItem> mDrawerItems;
    /**
     * Only one of the logout and login items is visible at a time, as set by setupLoginItem; the
     * login item is also entry 4 of mDrawerItems.
     */
    @BindView(R.id.drawer_item_logout)
    DrawerItem mLogoutItem;
    @BindView(R.id.drawer_item_login)
    DrawerItem mLoginItem;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    /**
     * The progress bar and the dimmed background are handed to SendEmailDialog and exposed through
     * getProgressBar and getDimBackground.
     */
    @BindView(R.id.email_progress)
    ProgressBar mEmailProgressBar;
    @BindView(R.id.email_background)
    View mDimmedBackground;
    /**
     * -1 means no drawer item is highlighted; setActiveItem reads this value to unhighlight the
     * previous item before it stores the new index.
     */
    private int mSelectedIndex = -1;
    /**
     * Pending arguments for startFragmentTransaction, kept in fields so the transaction can also
     * run later from the drawer's close callback; a null fragment with mClear set only pops back
     * to the root.
     */
    private BaseFragment mNewFragment;
    private boolean mClear;
    /**
     * Makes loadData and the license setup run on the first onResume of this instance only, not
     * each time the activity comes back to the foreground.
     */
    private boolean mInitialized;
    private boolean mPermissionsGranted;
    /**
     * When true, the next onDrawerClosed runs the stored transaction once and resets the flag.
     */
    private boolean mIsFragmentPostponed;
    /**
     * Kept so the dialog's buttons can retitle it and the logout callback can dismiss it; it is
     * set back to null after a successful logout.
     */
    private AlertDialog mLogoutDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base);

        // Binding must happen before any annotated field is used, because every @BindView field is
        // null until this call.
        ButterKnife.bind(this);

        mDrawerItems.get(DRAWER_ITEM_CALL_RECORDING).setVisibility(View.GONE);
        // Runs before onResume so that mPermissionsGranted is already known when the first resume
        // decides whether to initialize LicenseManager.
        checkPermissions();
        initToolbar();
        initDrawer();

        // Whether the rating prompt actually appears is decided inside RateDialog.
        new RateDialog(this).showIfRequired();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (!mInitialized)
        {
            mInitialized = true;

            if (mPermissionsGranted)
            {
                // When permissions are still missing at this point, LicenseManager is instead
                // initialized from onRequestPermissionsResult after the user grants them.
                LicenseManager.initializeInstance(getApplicationContext());
            }
            loadData();
        }

        // Refreshed on every resume, because the connection state can change while other screens
        // are in front.
        setupLoginItem();
    }

    private void setupLoginItem()
    {
        // The logout item is shown only when the state is SUCCESS; NONE and every other state show
        // the login item.
        if (Preferences.getConnectionState() == ConnectionState.SUCCESS)
        {
            mLoginItem.setVisibility(View.GONE);
            mLogoutItem.setVisibility(View.VISIBLE);
        }
        else
        {
            mLoginItem.setVisibility(View.VISIBLE);
            mLogoutItem.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        START_SESSION = true;
    }

    @Override
    public void onBackPressed()
    {
        // Order of checks: an open drawer is closed first, then the fragment back stack is
        // handled, and only with an empty stack does the default handling run, which leaves the
        // activity.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerListView))
        {
            mDrawerLayout.closeDrawer(mDrawerListView);
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.activity_content);

            if (mainFragment instanceof BaseFragment)
            {
                // The top fragment gets the first chance; returning true means it consumed the
                // press, otherwise exactly one back-stack entry is popped at once.
                if (!((BaseFragment)mainFragment).onBackPressed())
                {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }
            else
            {
                super.onBackPressed();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        // The up arrow appears when setupToolbar disables the drawer, and it behaves exactly like
        // the back key.
        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        // Falls through to the drawer toggle, which consumes taps on the drawer indicator.
        return (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null)
        {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggles
        if (mDrawerToggle != null)
        {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    private void checkPermissions()
    {
        // The boolean result is stored as the grant state. Request code 0 routes the system
        // dialog's answer to case 0 in onRequestPermissionsResult.
        mPermissionsGranted = PermissionManager.handlePermissions(this, new String[]{
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.READ_SMS
        }, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode)
        {
            case 2:
                // Only the first entry of grantResults decides here; an empty array leaves
                // LicenseManager uninitialized.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    LicenseManager.initializeInstance(getApplicationContext());
                }
                break;

            case 0:
                // Starts as true and flips to false on any denied entry, so 8 grants and 1 denial
                // give false; an empty grantResults array skips the loop and leaves it true.
                mPermissionsGranted = true;

                for (int result : grantResults)
                {
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        mPermissionsGranted = false;
                    }
                }

                if (mPermissionsGranted)
                {
                    LicenseManager.initializeInstance(getApplicationContext());
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.activity_content);

                    // A call log that is already showing reloads its list now that access has been
                    // granted.
                    if (fragment instanceof CallLogFragment)
                    {
                        ((CallLogFragment)fragment).updateList();
                    }
                }
                break;
        }

        // Whatever the request code, the current fragment also receives the raw results after the
        // activity's own handling.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.activity_content);

        if (fragment instanceof BaseFragment)
        {
            ((BaseFragment)fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void initToolbar()
    {
        // Makes the bound Toolbar the action bar, so the title and up-arrow calls here and in
        // setupToolbar act on it.
        setSupportActionBar(mToolbar);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setTitle(R.string.app_name);
        }

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initDrawer()
    {
        // The anonymous subclass adds behavior to the drawer callbacks: it runs a postponed
        // fragment transaction on close and refreshes the header and login items on open.
        mDrawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.open_drawer, R.string.close_drawer)
        {
            @Override
            public void onDrawerClosed(View view)
            {
                super.onDrawerClosed(view);

                // Runs a transaction that was deferred while the drawer was open, once the closing
                // animation has finished.
                if (mIsFragmentPostponed)
                {
                    mIsFragmentPostponed = false;
                    startFragmentTransaction();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);

                // The header text is set on each opening, showing the organization name, or the
                // not-registered string when the name is null or empty.
                final String organization = Preferences.getOrganizationName();

                if (!TextUtils.isEmpty(organization))
                {
                    ((TextView)findViewById(R.id.drawer_name)).setText(organization);
                }
                else
                {
                    ((TextView)findViewById(R.id.drawer_name)).setText(R.string.drawer_title_not_registered);
                }

                setupLoginItem();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                mDrawerToggle.syncState();
            }
        });

        // Without this registration none of the overridden open, close or slide callbacks would be
        // called.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // BillingController sees the result first; when it returns true the result was consumed
        // and the superclass, and through it the fragments, never receive it.
        if(!BillingController.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void checkForErrors()
    {
        // Skipped when the activity was launched with call info, so the crash prompt never covers
        // the CRM-creation flow.
        if (!getIntent().hasExtra(getString(R.string.call_info_intent_key)))
        {
            if (CrashUtils.checkApplicationCrash())
            {
                // The crash is marked handled before the dialog is shown, so the prompt appears
                // once per recorded crash even if the user cancels it.
                CrashUtils.notifyApplicationCrashHandled();

                final BaseCustomDialog sendLogDialog = new BaseCustomDialog(this);
                sendLogDialog.setTitle(R.string.dialog_values_crash_title)
                        .setMessage(R.string.dialog_values_crash_message);
                sendLogDialog.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        sendLogDialog.dismiss();
                    }
                });
                sendLogDialog.setPositiveButton(R.string.drawer_item_send_log, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        sendLogDialog.dismiss();
                        openSendLog();
                    }
                });
                sendLogDialog.show();
            }
        }
    }

    private void loadData()
    {
        // A login is needed whenever the stored state is anything other than SUCCESS.
        final boolean isOpenLogin = Preferences.getConnectionState() != ConnectionState.SUCCESS;

        // The call log is always opened first as the root. It is not added to the back stack, so
        // every later screen stacks above it.
        openFragment(new CallLogFragment(), true);

        if (isOpenLogin)
        {
            // Pre-configuration opens only when it is enabled and the intent carries neither call
            // info nor the preconfig-shown extra.
            if(Preferences.isShowPreconfig() && !getIntent().hasExtra(getString(R.string.call_info_intent_key)) && !getIntent().hasExtra(getString(R.string.preconfig_shown_intent_key)))
            {
                openPreConfig();
            }
            else
            {
                // Resets the state to NONE before showing the login screen. The activity is passed
                // as the listener so that onConfigurationSuccess can continue to CRM creation
                // after login.
                Preferences.setConnectionState(ConnectionState.NONE);

                openFragment(Preferences.getAuthType() == AuthType.OAUTH2 ? Oauth2Fragment.newInstance() : (new LoginFragment()).setTrackDecisionListener(this), true);
            }
        }
        else
        {
            // When already connected, this goes straight to CRM creation if the intent carries
            // call data.
            createIfNeeded();
        }

        // A pending-activities request opens that list above whatever was opened above.
        if (getIntent().hasExtra(getString(R.string.pending_intent_key)))
        {
            openFragment(new PendingActivitiesFragment(), true);
        }

        // Runs last so the crash dialog appears over the screens opened above.
        checkForErrors();
    }

    private void openPreConfig()
    {
        Intent intent = new Intent(getApplicationContext(), PreConfigActivity.class);
        // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK;
        // CLEAR_TOP reuses an existing instance in that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    private void createIfNeeded()
    {
        // Does nothing unless the intent carries call info.
        if (getIntent().hasExtra(getString(R.string.call_info_intent_key)))
        {
            PhoneActivityInfo activityInfo = (PhoneActivityInfo)getIntent().getSerializableExtra(getString(R.string.call_info_intent_key));
            String lookupKey = getIntent().getStringExtra(getString(R.string.lookup_intent_key));
            CallRecordingHistoryAdapter.CallRecordHistoryItem item = (CallRecordingHistoryAdapter.CallRecordHistoryItem)getIntent().getSerializableExtra(getString(R.string.call_record_item_intent_key));
            // Falls back to CALL's value when the intent has no activity-type extra.
            PhoneActivity.Type type = PhoneActivity.Type.fromValue(getIntent().getIntExtra(getString(R.string.activity_type_intent_key), PhoneActivity.Type.CALL.getValue()));

            // clear=false pushes the screen onto the back stack, so back returns to the screen
            // underneath.
            openFragment(new CreateCrmFragment().setActivityInfo(activityInfo, lookupKey, item).setActivityType(type), false);
        }
    }

    public void setActiveItem(int index)
    {
        // Unhighlights the previously selected item first, so at most one item is highlighted at a
        // time.
        if (mSelectedIndex >= 0)
        {
            mDrawerItems.get(mSelectedIndex).setSelected(false);
        }

        // An out-of-range index such as -1 highlights nothing but is still stored, which clears
        // the selection.
        if (index >= 0 && index < mDrawerItems.size() && mDrawerItems.size() > index)
        {
            mDrawerItems.get(index).setSelected(true);
        }

        mSelectedIndex = index;
    }

    /**
     * With the drawer enabled, the drawer is unlocked and the indicator is shown. Otherwise the
     * drawer is locked closed and the up arrow acts as back.
     */
    public void setupToolbar(int titleResId, final boolean isDrawerEnabled)
    {
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setTitle(titleResId);
            actionBar.setDisplayHomeAsUpEnabled(!isDrawerEnabled);
        }

        mDrawerLayout.setDrawerLockMode(isDrawerEnabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerToggle.setDrawerIndicatorEnabled(isDrawerEnabled);
        // The listener is replaced on every call and captures this call's isDrawerEnabled, so the
        // navigation icon follows the latest setting.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!isDrawerEnabled)
                {
                    onBackPressed();
                }
                else if (mDrawerLayout.isDrawerOpen(mDrawerListView))
                {
                    mDrawerLayout.closeDrawer(mDrawerListView);
                }
                else
                {
                    mDrawerLayout.openDrawer(mDrawerListView);
                }
            }
        });

        // Resyncs the indicator after its enabled state has changed.
        mDrawerToggle.syncState();
    }

    public void onDrawerItemClick(View view)
    {
        // The drawer is closed for every item, including send-log, which shows a dialog instead of
        // a fragment.
        mDrawerLayout.closeDrawer(mDrawerListView);

        try
        {
            switch (view.getId())
            {
                case R.id.drawer_item_call_log:
                    // A null fragment with clear=true only pops every "tag1" entry. For example, a
                    // back stack of Rules then FAQ returns to the root call log; with an empty
                    // stack nothing changes.
                    openFragment(null, true);
                    break;
                case R.id.drawer_item_login:
                case R.id.drawer_item_logout:
                    // The logout item under OAuth2 asks for confirmation first. The login item, or
                    // any non-OAuth2 setup, falls through to the later branches.
                    if (AuthType.OAUTH2.equals(Preferences.getAuthType()) && R.id.drawer_item_logout == view.getId()) {
                        openLogoutDialog();
                    } else if (Preferences.isShowPreconfig() && Preferences.getConnectionState() == ConnectionState.NONE){
                        openPreConfig();
                    } else if (AuthType.OAUTH2.equals(Preferences.getAuthType())) {
                        openFragment(Oauth2Fragment.newInstance(), true);
                    }else{
                        // The listener refreshes the login and logout items when the login status
                        // changes on that screen.
                        BaseFragment fragment = new LoginFragment().setLogoutListener(new LoginListener(){
                            @Override
                            public void onLoginStatusChanged()
                            {
                                setupLoginItem();
                            }
                        });
                        openFragment(fragment, true);
                    }
                    break;
                case R.id.drawer_item_rules:
                    openFragment(new TrackingRulesFragment(), true);
                    break;
                case R.id.drawer_global_item_rules:
                    openFragment(new GlobalRuleFragment(), true);
                    break;
                case R.id.drawer_item_messages_log:
                    openFragment(new MessageLogFragment(), true);
                    break;
                case R.id.drawer_item_pending:
                    openFragment(new PendingActivitiesFragment(), true);
                    break;
                case R.id.drawer_item_call_recording:
                    openFragment(new CallRecordingHistoryFragment(), true);
                    break;
                case R.id.drawer_item_send_log:
                    final BaseCustomDialog sendLogDialog = new BaseCustomDialog(this);
                    sendLogDialog.setTitle(R.string.drawer_item_send_log)
                            .setMessage(R.string.dialog_values_send_log_message);
                    // The negative button pushes the FAQ above the current screen, and the
                    // positive button opens the email dialog for sending the log.
                    sendLogDialog.setNegativeButton(R.string.dialog_values_send_log_open_faq_btn, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            sendLogDialog.dismiss();
                            openFragment(new FaqFragment(), false);
                        }
                    });
                    sendLogDialog.setPositiveButton(R.string.drawer_item_send_log, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            sendLogDialog.dismiss();
                            openSendLog();
                        }
                    });
                    sendLogDialog.show();
                    break;
                case R.id.drawer_item_buy:
                    openFragment(new PurchaseFragment(), true);
                    break;
                case R.id.drawer_item_faq:
                    openFragment(new FaqFragment(), true);
                    break;
                case R.id.drawer_item_about:
                    openFragment(new AboutFragment(), true);
                    break;
                case R.id.drawer_item_settings:
                    openFragment(new SettingsFragment(), true);
                    break;
            }
        }
        catch (Exception e)
        {
            // Any exception thrown while opening a screen is logged together with the view id
            // instead of crashing the activity.
            Logger.logApplicationException(e, MainActivity.class + ".onDrawerItemClick(): Unable to open fragment " + view.getId());
        }
    }

    public void openFragment(BaseFragment fragment, boolean clear)
    {
        final Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.activity_content);

        // Opening the class that is already showing is ignored, so repeated taps never stack
        // duplicates; a null fragment always goes ahead.
        if (fragment != null && mainFragment != null && fragment.getClass() == mainFragment.getClass())
        {
            return;
        }

        mNewFragment = fragment;
        mClear = clear;

        // In both branches the transaction starts immediately; when the drawer is open it is
        // closed first, without waiting for the closing animation to finish.
        if (mDrawerLayout == null || !mDrawerLayout.isDrawerOpen(mDrawerListView))
        {
            mIsFragmentPostponed = false;
            startFragmentTransaction();
        }
        else
        {
            mIsFragmentPostponed = false;
            mDrawerLayout.closeDrawer(mDrawerListView);

            startFragmentTransaction();
        }
    }

    public ProgressBar getProgressBar()
    {
        return mEmailProgressBar;
    }

    public View getDimBackground()
    {
        return mDimmedBackground;
    }

    @Override
    public void onConfigurationSuccess()
    {
        createIfNeeded();
    }

    private void startFragmentTransaction()
    {
        // With an empty back stack there is nothing to pop, so mClear is forced false; this also
        // selects the slide-in-from-right animation below.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            mClear = false;
        }

        if(mClear)
        {
            // Every entry this class adds is named "tag1", so the inclusive pop removes them all,
            // leaving the root. For example, a stack of Rules then FAQ followed by opening
            // Settings with clear leaves back returning straight to the call log.
            getSupportFragmentManager().popBackStack("tag1", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        if (mNewFragment != null)
        {
            // The call log is the root screen: it replaces the content without a back-stack entry,
            // so back from it leaves the activity.
            final boolean isRootFragment = mNewFragment instanceof CallLogFragment;
            final FragmentTransaction fragmentTransaction;

            // The two animation sets differ only in the enter animation: slide-in-left when
            // clearing, slide-in-right when stacking.
            if(mClear)
            {
                fragmentTransaction = getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            }
            else
            {
                fragmentTransaction = getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            }

            if(isRootFragment)
            {
                fragmentTransaction.replace(R.id.activity_content, mNewFragment).commit();
            }
            else
            {
                fragmentTransaction.replace(R.id.activity_content, mNewFragment).addToBackStack("tag1").commit();
            }
        }
    }

    private void openLogoutDialog()
    {
        View view = getLayoutInflater().inflate(R.layout.dialog_logout, null);
        final View textView = view.findViewById(android.R.id.message);
        final View progressView = view.findViewById(R.id.progress);
        final View btnPositive = view.findViewById(R.id.btn_positive);
        final View btnNegative = view.findViewById(R.id.btn_negative);

        // Cancel detaches its own listener before dismissing, so a double tap acts only once.
        btnNegative.setOnClickListener((v) ->
        {
            btnNegative.setOnClickListener(null);

            if (mLogoutDialog != null)
            {
                mLogoutDialog.dismiss();
            }
        });
        // Confirm switches the dialog to a progress view and detaches its listener so logout
        // starts only once; the dialog is not cancelable, so it stays open until mLogoutCallback
        // dismisses it.
        btnPositive.setOnClickListener((v) ->
        {
            textView.setVisibility(View.INVISIBLE);
            btnPositive.setVisibility(View.INVISIBLE);
            btnNegative.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);

            btnPositive.setOnClickListener(null);

            if (mLogoutDialog != null)
            {
                mLogoutDialog.setTitle(R.string.dialog_logout_in_progress_title);
            }
            OAuth2.getInstance().logout(mLogoutCallback);
        });

        mLogoutDialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_logout_title).setView(view).setCancelable(false).create();
        mLogoutDialog.show();
    }

    private void openSendLog()
    {
        // The drawer view, progress bar and dimmed background are all passed to SendEmailDialog.
        SendEmailDialog sendEmailDialog = new SendEmailDialog(MainActivity.this, mDrawerListView, mEmailProgressBar, mDimmedBackground);

        sendEmailDialog.show();
    }

    /**
     * On logout it shows a toast, then dismisses the dialog and nulls the field so the next
     * openLogoutDialog builds a new one.
     */
    private LogoutCallback mLogoutCallback = () ->
    {
        Toast.makeText(getApplicationContext(), R.string.connection_log_out_success, Toast.LENGTH_LONG).show();
        if (mLogoutDialog != null)
        {
            mLogoutDialog.dismiss();
            mLogoutDialog = null;
        }
    };
}
