package com.lanvora.crm.atracker.data;

import java.io.Serializable;

/**
 * Details of a CRM phone-call activity as entered by the user.
 */
public class ActivityPhoneCallInfo implements Serializable {
    private String subject;
    private String description;
    private String recipientId;
    private String recipientType;
    private String fileName;
    private boolean completed;
    /**
     * Serialized with this object, so PhoneActivityInfo must stay Serializable; null until
     * setPhoneActivityInfo is called.
     */
    private PhoneActivityInfo phoneActivityInfo;

    /**
     * The empty constructor leaves the strings and phoneActivityInfo null and completed false.
     */
    public ActivityPhoneCallInfo() {
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(String recipientId) {
        this.recipientId = recipientId;
    }

    public String getRecipientType() {
        return recipientType;
    }

    public void setRecipientType(String recipientType) {
        this.recipientType = recipientType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public PhoneActivityInfo getPhoneActivityInfo() {
        return phoneActivityInfo;
    }

    public void setPhoneActivityInfo(PhoneActivityInfo phoneActivityInfo) {
        this.phoneActivityInfo = phoneActivityInfo;
    }
}
