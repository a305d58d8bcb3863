package com.lanvora.crm.atracker.listener;

/**
 * Reports how the user's tracking decision ended: success, failure or cancel.
 */
public interface TrackDecisionListener {

    void onSuccess();

    void onFailure();

    void onCancel();
}
