/*
 * Asks the user whether to track a logged phone activity, using a log entry, contact lookup key,
 * recording item and flags read from the launching intent. On each resume with no dialog showing,
 * entries from the call log get the configuration prompt; others go through
 * DialogUtils.chooseDialogToShow with the contact's tracking rule, which leads to the tracking
 * dialog, the configuration prompt, or straight to MainActivity. Going ahead opens MainActivity
 * with the collected data, while declining or cancelling closes the activity and deletes the
 * recording file if one was passed.
 */
package com.lanvora.crm.atracker.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.data.BaseActivity;
import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.data.PhoneActivityInfo;
import com.lanvora.crm.atracker.data.TrackingRule;
import com.lanvora.crm.atracker.db.manager.SyncDatabaseManager;
import com.lanvora.crm.atracker.listener.TrackDecisionListener;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.ContactsUtils;
import com.lanvora.crm.atracker.miscellaneous.DeviceLogUtils;
import com.lanvora.crm.atracker.miscellaneous.DialogUtils;
import com.lanvora.crm.atracker.miscellaneous.FileUtils;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.adapter.CallRecordingHistoryAdapter;
import com.lanvora.crm.atracker.ui.dialog.BaseCustomDialog;
import com.lanvora.crm.atracker.ui.dialog.TrackDecisionDialog;
import com.lanvora.crm.atracker.ui.flurry.Constants;
import com.lanvora.crm.atracker.ui.flurry.FlurryHelper;

public class AskDecisionActivity extends AppCompatActivity {
    /**
     * Tokens in the dialog text pattern that getDialogText replaces.
     */
    private static final String PARTICIPANT_PLACEHOLDER = "%PARTICIPANT%";
    private static final String ACTIVITY_PLACEHOLDER = "%ACTIVITY%";
    private static final String DIRECTION_PLACEHOLDER = "%DIRECTION%";
    SyncDatabaseManager syncDatabaseManager = new SyncDatabaseManager();
    private TrackDecisionDialog mDialog;
    private BaseCustomDialog mConfigurationDialog;
    private PhoneActivityInfo mPhoneActivityInfo = null;
    private String mLookupKey;
    private CallRecordingHistoryAdapter.CallRecordHistoryItem mRecordItem;
    private boolean mIsIgnoreRules;
    private boolean mIsDisplayRememberMyChoice;
    /**
     * Defaults kept when the intent has no log id: state UNDEFINED and type CALL.
     */
    private BaseActivity.ActivityState mActivityState = BaseActivity.ActivityState.UNDEFINED;
    private PhoneActivity.Type mActivityType = PhoneActivity.Type.CALL;
    /**
     * When set, onResume skips the rule lookup and always shows the configuration prompt.
     */
    private boolean mFromCallLog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_decision);
        loadIntentData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs again each time the activity returns, so this check stops a second dialog
        // from stacking on one already shown.
        if (mDialog != null && mDialog.isShowing() || mConfigurationDialog != null && mConfigurationDialog.isShowing()) {
            return;
        }

        DialogUtils.DialogType dialogType;

        if (mFromCallLog) {
            showConfigurationDialog();
        } else {
            TrackingRule rule = syncDatabaseManager.getRuleByLookupKey(Preferences.getCurrentUserId(), mLookupKey);
            // !mFromCallLog is always true here, because this branch runs only when mFromCallLog
            // is false.
            dialogType = DialogUtils.chooseDialogToShow(mIsIgnoreRules, mPhoneActivityInfo, this, rule, !mFromCallLog, mActivityType);
            switch (dialogType) {
                case TRACKING_DIALOG:
                    showTrackingDialog(rule);
                    break;
                case CONFIGURATION_DIALOG:
                    showConfigurationDialog();
                    break;
                case NONE:
                    startMainActivity();
                    finish();
                    break;
            }
        }
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras every field keeps its default, so onResume takes the rule path with no
        // log entry and no key.
        if (extras == null) {
            return;
        }

        String lookup = extras.getString(getString(R.string.lookup_intent_key));
        mLookupKey = lookup;
        // The call log id is checked first; a failing lookup is logged, and the remaining extras
        // are still read.
        try {
            if (intent.hasExtra(getString(R.string.call_log_id))) {
                final int id = extras.getInt(getString(R.string.call_log_id));
                DeviceLogUtils deviceLogUtils = new DeviceLogUtils();
                mPhoneActivityInfo = deviceLogUtils.getCallLogWithId(id);
                mActivityState = syncDatabaseManager.getActivityStateForCallLogId(Preferences.getCurrentUserId(), id);
            } else if (intent.hasExtra(getString(R.string.message_log_id))) {
                final int id = extras.getInt(getString(R.string.message_log_id));
                DeviceLogUtils deviceLogUtils = new DeviceLogUtils();
                mPhoneActivityInfo = deviceLogUtils.getMessageLogWithId(id);
                mActivityState = syncDatabaseManager.getActivityStateForMessageLogId(Preferences.getCurrentUserId(), id);
                mActivityType = PhoneActivity.Type.MESSAGE;
            }
        } catch (Exception e) {
            Logger.logApplicationException(e, AskDecisionActivity.class.toString() + ".loadIntentData() Failed.");
        }
        if (intent.hasExtra(getString(R.string.call_record_item_intent_key))) {
            mRecordItem = (CallRecordingHistoryAdapter.CallRecordHistoryItem) extras.getSerializable(getString(R.string.call_record_item_intent_key));
        }

        if (extras.containsKey(getString(R.string.ignore_rules))) {
            mIsIgnoreRules = extras.getBoolean(getString(R.string.ignore_rules));
        }

        if (extras.containsKey(getString(R.string.allow_remember_my_choice))) {
            mIsDisplayRememberMyChoice = extras.getBoolean(getString(R.string.allow_remember_my_choice));
        } else {
            // Without an explicit flag, "remember my choice" is offered only when a lookup key was
            // given.
            mIsDisplayRememberMyChoice = lookup != null;
        }

        if (extras.containsKey(getString(R.string.from_call_log_intent_key))) {
            mFromCallLog = extras.getBoolean(getString(R.string.from_call_log_intent_key), false);
        } else {
            mFromCallLog = false;
        }
    }

    private String getDialogText() {
        // Without a log entry, fixed text is used; otherwise an "already tracked" sentence is
        // prefixed for CREATED or PENDING states. Example: an outgoing message to a contact with
        // no name fills "message", "to" and the phone number.
        if (mPhoneActivityInfo == null)
            return getString(R.string.rules_decision_dialog_text);

        String result = "";

        if (mActivityState == BaseActivity.ActivityState.CREATED
                || mActivityState == BaseActivity.ActivityState.PENDING)
            result += getString(R.string.rules_decision_dialog_activity_already_tracked) + " ";

        String template = result + getString(R.string.rules_decision_dialog_text_pattern);

        template = template.replace(ACTIVITY_PLACEHOLDER, mActivityType == PhoneActivity.Type.MESSAGE ? "message" : "call");
        template = template.replace(DIRECTION_PLACEHOLDER, mPhoneActivityInfo.getType() == PhoneActivityInfo.DirectionType.OUTGOING ? "to" : "from");
        // Falls back to the phone number when there is no key or the contact has no name.
        if (mLookupKey != null) {
            final String participantName = ContactsUtils.getNameForContact(mLookupKey);
            if (participantName != null) {
                template = template.replace(PARTICIPANT_PLACEHOLDER, participantName);
            }
            else
            {
                template = template.replace(PARTICIPANT_PLACEHOLDER, mPhoneActivityInfo.getNumber());
            }
        }
        else
        {
            template = template.replace(PARTICIPANT_PLACEHOLDER, mPhoneActivityInfo.getNumber());
        }

        return template;
    }

    public void showTrackingDialog(TrackingRule rule) {
        // onSuccess opens MainActivity, onFailure falls back to the configuration prompt, and
        // onCancel deletes the recording and closes.
        mDialog = new TrackDecisionDialog(this, mLookupKey, mIsDisplayRememberMyChoice, null, rule, mLookupKey, mActivityType );

        mDialog.setMessage(getDialogText());

        mDialog.setListener(new TrackDecisionListener() {
            @Override
            public void onSuccess() {
                startMainActivity();
                finish();
            }

            @Override
            public void onFailure() {
                showConfigurationDialog();
            }

            @Override
            public void onCancel() {
                deleteRecord();
                finish();
            }
        });

        mDialog.show();
    }

    public void showConfigurationDialog() {
        BaseCustomDialog dialog = new BaseCustomDialog(this);
        // Kept so onResume can tell the prompt is still showing.
        mConfigurationDialog = dialog;

        dialog.setMessage(R.string.rules_decision_dialog_configure_text);

        dialog.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FlurryHelper.logEvent(Constants.EVENT_CONFIGURE_YES_CLICK);
                dialog.dismiss();
                // Yes opens MainActivity, which also finishes this activity; the recording is
                // kept.
                startMainActivity();
            }
        });
        dialog.setNegativeButton(R.string.no_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FlurryHelper.logEvent(Constants.EVENT_CONFIGURE_NO_CLICK);
                dialog.dismiss();
                // No and cancel both close the activity and delete any recording file.
                finish();
                deleteRecord();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
                deleteRecord();
            }
        });

        dialog.show();
    }

    private void startMainActivity() {
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity in its task, so that
        // instance receives this intent.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The log entry and recording item may be null here when the intent lacked them.
        mainIntent.putExtra(getString(R.string.call_info_intent_key), mPhoneActivityInfo);
        mainIntent.putExtra(getString(R.string.lookup_intent_key), mLookupKey);
        mainIntent.putExtra(getString(R.string.call_record_item_intent_key), mRecordItem);
        mainIntent.putExtra(getString(R.string.activity_type_intent_key), mActivityType.getValue());

        startActivity(mainIntent);
        finish();
    }

    private void deleteRecord() {
        // Removes only the file named by the recording item; nothing happens without an item.
        if (mRecordItem != null)
            FileUtils.deleteFile(mRecordItem.fileName);
    }
}
