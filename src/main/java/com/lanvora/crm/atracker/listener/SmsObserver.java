/*
 * Watches the SMS content provider and, on each reported change, decides whether the newest
 * message should be tracked as a CRM activity. onChange reads the first row of the SMS table and
 * skips it by type, by status, or when its id was already handled. It then loads the message log
 * and the contact's lookup key and picks a tracking rule: the contact's own rule, or the global
 * rule when that is missing or unspecified. Depending on the rule and the connection state, it
 * opens either a screen asking the user or the main screen that creates the activity. From Android
 * Q on, a notification opens these screens instead.
 */
package com.lanvora.crm.atracker.listener;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.data.PhoneActivityInfo;
import com.lanvora.crm.atracker.data.TrackingRule;
import com.lanvora.crm.atracker.db.manager.SyncDatabaseManager;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.ContactsUtils;
import com.lanvora.crm.atracker.miscellaneous.DeviceLogUtils;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.activity.AskDecisionActivity;
import com.lanvora.crm.atracker.ui.activity.MainActivity;
import com.lanvora.crm.atracker.utils.NotificationUtils;

import java.util.HashSet;
import java.util.Set;

public class SmsObserver extends ContentObserver {

    private ContentResolver mResolver;
    /**
     * Ids of messages already acted on. Entries are added in onChange and never removed here, so
     * each message id is handled at most once in this observer's life, even when the provider
     * reports several changes for it.
     */
    private Set<Long> mHandledMessages;
    private DeviceLogUtils mDeviceLogUtils;
    private Context mApplicationContext;
    private SyncDatabaseManager mSyncDatabaseManager;

    public static final Uri SMS_URI = Uri.parse("content://sms/");

    public static final String ID_COLUMN = "_id";
    public static final String ADDRESS = "address";
    public static final String PROTOCOL = "protocol";
    public static final String TYPE = "type";
    public static final String BODY = "body";
    public static final String DATE = "date";
    public static final String STATUS = "status";

    /**
     * Only these two status values let a row through; any other status makes onChange ignore the
     * row for this change.
     */
    private static final int STATUS_COMPLETE = 0;
    private static final int STATUS_NONE = -1;
    /**
     * Rows of these three types are skipped whatever their status.
     */
    private static final int MESSAGE_TYPE_DRAFT = 3;
    private static final int MESSAGE_TYPE_FAILED = 5;
    private static final int MESSAGE_TYPE_QUEUED = 6;

    public SmsObserver(Handler handler, ContentResolver contentResolver, Context applicationContext) {
        super(handler);
        mResolver = contentResolver;
        mHandledMessages = new HashSet<>();
        mDeviceLogUtils = new DeviceLogUtils();
        mApplicationContext = applicationContext;
        mSyncDatabaseManager = new SyncDatabaseManager();
    }

    @Override
    public void onChange(boolean selfChange){
        // The uri is never used, since onChange always queries the whole SMS table.
        this.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {

        // Without READ_SMS nothing is queried or shown.
        if (!TrackerApplication.permissionGranted(android.Manifest.permission.READ_SMS)) {
            return;
        }

        // No selection or sort order is given, and only the first row returned is examined, as the
        // message behind this change.
        Cursor cursor = mResolver.query(SMS_URI, null, null, null, null);

        try {

            if (cursor.moveToFirst()) {

                int messageStatus = cursor.getInt(cursor.getColumnIndex(STATUS));
                int messageType = cursor.getInt(cursor.getColumnIndex(TYPE));

                if (messageType == MESSAGE_TYPE_DRAFT || messageType == MESSAGE_TYPE_FAILED
                        || messageType == MESSAGE_TYPE_QUEUED) {
                    return;
                }

                if (messageStatus == STATUS_COMPLETE || messageStatus == STATUS_NONE) {

                    Long messageId = cursor.getLong(cursor.getColumnIndex(ID_COLUMN));

                    // The id is recorded before the log lookup, so a failure further down does not
                    // let a repeated change retry it.
                    if (mHandledMessages.contains(messageId)) return;

                    mHandledMessages.add(messageId);
                    // The long id is narrowed to int here, and that int later serves as the
                    // notification tag and the pending intent request code.
                    PhoneActivityInfo messageLog = mDeviceLogUtils.getMessageLogWithId(messageId.intValue());
                    String lookup = ContactsUtils.getLookupKeyForContact(mApplicationContext, messageLog.getNumber());
                    if (lookup == null) {
                        // Numbers with no contact share this key, so the rule lookup below runs
                        // with it like any other key.
                        lookup = "UNKNOWN";
                    }

                    TrackingRule rule = mSyncDatabaseManager.getRuleByLookupKey(Preferences.getCurrentUserId(), lookup);
                    // Example: a contact rule of NOT_SPECIFIED with a global rule of TRACK_ALL and
                    // a connection state other than SUCCESS ends in the decision screen.
                    if (rule == null || rule.getMessagesRuleType() == TrackingRule.RuleType.NOT_SPECIFIED){
                        rule = mSyncDatabaseManager.getGlobalRule(Preferences.getCurrentUserId());
                    }

                    if (rule != null) {
                        // TRACK_ALL opens the create screen directly only when the connection
                        // state is SUCCESS, and otherwise asks. ASK_ME always asks, and other rule
                        // types do nothing. With no rule at all, the user is asked.
                        switch (rule.getMessagesRuleType()) {
                            case TRACK_ALL:
                                if (Preferences.getConnectionState() != Preferences.ConnectionState.SUCCESS){
                                    showDecisionDialog(lookup, messageLog.getId());
                                } else {
                                    showCreateCrmActivity(lookup, messageLog);
                                }
                                break;
                            case ASK_ME:
                                showDecisionDialog(lookup, messageLog.getId());
                            default:
                                break;
                        }
                    } else {
                        showDecisionDialog(lookup, messageLog.getId());
                    }
                }
            }
        } catch(NullPointerException | IllegalArgumentException e){
            // A null from the cursor, the message log or the contact lookup, or a message without
            // an address, ends handling of this change. The id stays marked as handled.
            Logger.logApplicationException(e, this.getClass().getSimpleName() + ".onReceive() Failed.");
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private void showDecisionDialog(String lookup, int messageId) {
        // The lookup extra is left out when the key is null, and the message log id is always
        // sent.
        Intent intent = new Intent(mApplicationContext, AskDecisionActivity.class);

        if (lookup != null) {
            intent.putExtra(mApplicationContext.getString(R.string.lookup_intent_key), lookup);
        }
        intent.putExtra(mApplicationContext.getString(R.string.message_log_id), messageId);
        // NEW_TASK is needed because the activity is started from an application context rather
        // than an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        // From Android Q on, an app in the background cannot start activities directly, so a
        // notification carries the intent instead. Each message has its own request code and
        // notification tag, so a later message does not take over this one's notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android Q and above the activity is launched from a notification via a pending intent
            PendingIntent pendingIntent = PendingIntent.getActivity(mApplicationContext, messageId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationUtils.showNotification(
                    mApplicationContext,
                    String.valueOf(messageId),
                    mApplicationContext.getString(R.string.app_name),
                    mApplicationContext.getString(R.string.notification_sms),
                    pendingIntent);
        } else {
            mApplicationContext.startActivity(intent);
        }
    }

    /**
     * Opens the main screen with the contact key, the message info and the MESSAGE type, so a CRM
     * activity can be created from it. From Android Q on, as for the decision screen, a
     * notification opens it.
     */
    private void showCreateCrmActivity(String lookupKey, PhoneActivityInfo messageInfo) {
        Intent mainLayoutIntent = new Intent(mApplicationContext, MainActivity.class);
        mainLayoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        if (lookupKey != null) {
            mainLayoutIntent.putExtra(mApplicationContext.getString(R.string.lookup_intent_key), lookupKey);
        }

        mainLayoutIntent.putExtra(mApplicationContext.getString(R.string.call_info_intent_key), messageInfo);
        mainLayoutIntent.putExtra(mApplicationContext.getString(R.string.activity_type_intent_key),
                PhoneActivity.Type.MESSAGE.getValue());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // FLAG_UPDATE_CURRENT makes an existing matching pending intent with the same request
            // code take this intent's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(mApplicationContext, messageInfo.getId(), mainLayoutIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationUtils.showNotification(
                    mApplicationContext,
                    String.valueOf(messageInfo.getId()),
                    mApplicationContext.getString(R.string.app_name),
                    mApplicationContext.getString(R.string.notification_sms),
                    pendingIntent);
        } else {
            mApplicationContext.startActivity(mainLayoutIntent);
        }
    }
}
