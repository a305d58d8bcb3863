package com.lanvora.crm.atracker.ui.fragment;

import android.Manifest;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.miscellaneous.DeviceLogUtils;
import com.lanvora.crm.atracker.miscellaneous.PermissionManager;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.activity.MainActivity;
import com.lanvora.crm.atracker.ui.adapter.LogListAdapter;
import com.lanvora.crm.atracker.ui.adapter.MessageLogAdapter;

public class MessageLogFragment extends LogListFragment {
    /**
     * Loads list view elements from DB
     */
    @Override
    public void getItems() {
        asyncDatabaseManager.getLastMessageActivityItems(Preferences.getCurrentUserId(), this);
    }

    /**
     * Starts loading list view with elements from device storage
     */
    @Override
    protected void startAsyncLoader() {
        DeviceLogUtils deviceLogUtils = new DeviceLogUtils();
        deviceLogUtils.getLastMessageLogsAsync(getLoaderManager(), getLoaderListener());
    }

    /**
     * Gets type of elements in list view, that are cached in DB
     */
    @Override
    protected PhoneActivity.Type getActivitiesType() {
        return PhoneActivity.Type.MESSAGE;
    }

    /**
     * Gets adapter, that display message logs in list view
     */
    @Override
    protected LogListAdapter getAdapter() {
        // The adapter is created once and reused, so every later call returns the same instance
        // the list is bound to.
        if (mLogListAdapter == null) {
            mLogListAdapter = new MessageLogAdapter(this);
        }
        return mLogListAdapter;
    }

    /**
     * Requests device permission to read phone state
     */
    @Override
    protected boolean checkPermissions() {
        // The request code 2 identifies this permission request when the result comes back to the
        // activity.
        return PermissionManager.handlePermissions(getActivity(), new String[] {Manifest.permission.READ_PHONE_STATE},
                PermissionManager.READ_PHONE_STATE_PERMISSIONS_REQUEST);
    }

    /**
     * Reading message logs needs its own permissions, checked separately from the phone-state
     * permission above.
     */
    @Override
    protected boolean checkLogPermissions() {
        return TrackerApplication.permissionsForMessageLogGranted();
    }

    /**
     * Fixed index of this screen in the navigation drawer; each fragment returns a different
     * value.
     */
    @Override
    public int getActiveItemId() {
        return MainActivity.DRAWER_ITEM_MESSAGE_LOG;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getIntentLogIdFieldResId() {
        return R.string.message_log_id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTitle() {
        return R.string.message_log_drawer_title;
    }
}
