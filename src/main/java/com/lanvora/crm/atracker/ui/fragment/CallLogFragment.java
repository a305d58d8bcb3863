package com.lanvora.crm.atracker.ui.fragment;

import android.Manifest;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.miscellaneous.DeviceLogUtils;
import com.lanvora.crm.atracker.miscellaneous.PermissionManager;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.activity.MainActivity;
import com.lanvora.crm.atracker.ui.adapter.CallLogAdapter;
import com.lanvora.crm.atracker.ui.adapter.LogListAdapter;

/**
 * Call log screen: shows call items cached in the database and reloads them from the device call
 * log.
 */
public class CallLogFragment extends LogListFragment {
    /**
     * Loads list view elements from DB
     */
    @Override
    public void getItems() {
        // Only items of the current user are loaded; the result comes back to this fragment.
        asyncDatabaseManager.getLastCallActivityItems(Preferences.getCurrentUserId(), this);
    }

    /**
     * Starts loading list view with elements from the device call log
     */
    @Override
    protected void startAsyncLoader() {
        DeviceLogUtils deviceLogUtils = new DeviceLogUtils();
        // The loader uses this fragment's LoaderManager, so it follows the fragment's lifecycle.
        deviceLogUtils.getLastCallLogsAsync(getLoaderManager(), getLoaderListener());
    }

    /**
     * Gets type of elements in list view, that are cached in DB
     */
    @Override
    protected PhoneActivity.Type getActivitiesType() {
        return PhoneActivity.Type.CALL;
    }

    /**
     * Gets adapter, that display call logs in list view
     */
    @Override
    protected LogListAdapter getAdapter() {
        // Created once and reused, so every caller gets the same adapter.
        if (mLogListAdapter == null) {
            mLogListAdapter = new CallLogAdapter(this);
        }
        return mLogListAdapter;
    }

    /**
     * Requests device permission to read phone state
     */
    @Override
    protected boolean checkPermissions() {
        // This covers phone state only. Call-log access is checked separately in
        // checkLogPermissions.
        return PermissionManager.handlePermissions(getActivity(), new String[] {Manifest.permission.READ_PHONE_STATE},
                PermissionManager.READ_PHONE_STATE_PERMISSIONS_REQUEST);
    }

    @Override
    protected boolean checkLogPermissions() {
        return TrackerApplication.permissionsForCallLogGranted();
    }

    @Override
    public int getActiveItemId() {
        return MainActivity.DRAWER_ITEM_CALL_LOG;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getIntentLogIdFieldResId() {
        // Resource id of the key under which a log id is passed.
        return R.string.call_log_id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTitle() {
        return R.string.call_log_drawer_title;
    }
}
