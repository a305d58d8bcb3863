package com.lanvora.crm.atracker.miscellaneous;

import android.content.Context;

import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.data.PhoneActivityInfo;
import com.lanvora.crm.atracker.data.TrackingRule;

/**
 * DialogUtils provide functionality to decide what dialog should be displayed at the moment without any
 * manipulations with UI or direct connecting with UI.
 * <p>
 * As opposite to PhoneDialogsManager, it does not store any information about dialog, or
 * does not touch UI and provide only clean logic of dialog analyzing.
 */

public class DialogUtils {

    /**
     * Choose one of the dialogs that should be shown to the user, or none if no dialog should be shown.
     */
    public static DialogType chooseDialogToShow(boolean isPstnCall, PhoneActivityInfo activityInfo, Context context,
                                                TrackingRule trackingRule, boolean isDialogInAppearing, PhoneActivity.Type activityType) {
        // For PSTN calls with info, the tracking rule is ignored: the tracking dialog wins,
        // otherwise configuration is asked for only when not connected.
        if (isPstnCall && activityInfo != null) {
            if (isDialogInAppearing) {
                return DialogType.TRACKING_DIALOG;
            } else if (Preferences.getConnectionState() != Preferences.ConnectionState.SUCCESS) {
                return DialogType.CONFIGURATION_DIALOG;
            }
            return DialogType.NONE;
        }
        TrackingRule.RuleType currentRuleType = null;
        if (trackingRule != null) {
            currentRuleType = PhoneActivity.Type.MESSAGE == activityType
                    ? trackingRule.getMessagesRuleType()
                    : trackingRule.getCallsRuleType();
        }

        // && binds tighter than ||, so null activityInfo alone always yields the configuration
        // dialog, whatever the rule is.
        if (trackingRule != null && currentRuleType == TrackingRule.RuleType.TRACK_ALL &&
                Preferences.getConnectionState() != Preferences.ConnectionState.SUCCESS ||
                activityInfo == null) {
            return DialogType.CONFIGURATION_DIALOG;
        } else if (isDialogInAppearing) {
            // Reached only with activityInfo present and either no TRACK_ALL rule or a successful
            // connection.
            return DialogType.TRACKING_DIALOG;
        } else if (Preferences.getConnectionState() != Preferences.ConnectionState.SUCCESS) {
            return DialogType.CONFIGURATION_DIALOG;
        }

        return DialogType.NONE;

    }

    /**
     * Dialog that able to be shown after phone hang up.
     */
    public enum DialogType {
        /*Dialog with objects that could be saved to Dynamics as phone activity. If it is already
          saved, then it contains information about those saved phonecalls.
         */
        TRACKING_DIALOG,
        /*Informs user about need to configure the tool and log to Dynamics.
         */
        CONFIGURATION_DIALOG,
        //Show nothing
        NONE
    }

}
