/*
 * Holds one contact's tracking rule, with separate RuleType choices for calls and for messages.
 * The constructor sets the id, lookup key and both rule types. The display name and photo URI are
 * set later through setters.
 */
package com.lanvora.crm.atracker.data;

import android.net.Uri;

/**
 * Rules for tracking a specific contact's calls and messages.
 */
public class TrackingRule {
    private int id;
    /**
     * Identifies the contact the rule applies to; it is fixed at construction and has no setter.
     */
    private String lookupKey;
    private String name;
    private Uri photoUri;
    private RuleType callsRuleType;
    private RuleType messagesRuleType;

    /**
     * name and photoUri are not set here and stay null until setName or setPhotoUri is called.
     */
    public TrackingRule(int id, String lookupKey, RuleType callsRuleType, RuleType messagesRuleType) {
        this.id = id;
        this.lookupKey = lookupKey;
        this.callsRuleType = callsRuleType;
        this.messagesRuleType = messagesRuleType;
    }

    public String toStringRepresentation() {
        return null;
    }

    public int getId() {
        return id;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RuleType getCallsRuleType() {
        return callsRuleType;
    }

    public void setCallsRuleType(RuleType callsRuleType) {
        this.callsRuleType = callsRuleType;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    public RuleType getMessagesRuleType() {
        return messagesRuleType;
    }

    public void setMessagesRuleType(RuleType messagesRuleType) {
        this.messagesRuleType = messagesRuleType;
    }

    /**
     * A rule holds one of these values for calls and one for messages, and the two are set
     * independently.
     */
    public enum RuleType {
        NOT_SPECIFIED,
        TRACK_ALL,
        DO_NOT_TRACK,
        ASK_ME
    }
}
