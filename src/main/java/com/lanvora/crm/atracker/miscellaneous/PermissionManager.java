package com.lanvora.crm.atracker.miscellaneous;

import android.app.Activity;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.lanvora.crm.atracker.TrackerApplication;

public class PermissionManager {
    /**
     * Request codes passed as requestID; they must stay distinct to tell the callbacks apart.
     */
    public static final int CALL_LOG_PERMISSIONS_REQUEST = 0;
    public static final int AUDIO_PERMISSIONS_REQUEST = 1;
    public static final int READ_PHONE_STATE_PERMISSIONS_REQUEST = 2;

    /**
     * Checks whether the specified permissions have been given.
     * If yes, returns true.
     * If not, initiates a request for these permissions to be given.
     * @param activity The activity the request initiates from.
     * @param requestedPermissions Permissions in question (can be multiple).
     * @param requestID Request code passed on to the permission request.
     * @return false if the permissions have to be requested first, and true otherwise.
     */
    public static boolean handlePermissions(Activity activity, String[] requestedPermissions, int requestID) {
        // Below Lollipop the request is skipped and the permissions are treated as granted.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
            return true;

        if(TrackerApplication.permissionsGranted(requestedPermissions)) {
            return true;
        }
        else {
            // The result arrives later through the activity's permission callback, tagged with
            // requestID so callers can match it against the constants above.
            ActivityCompat.requestPermissions(
                    activity,
                    requestedPermissions,
                    requestID
            );
            return false;
        }
    }
}
