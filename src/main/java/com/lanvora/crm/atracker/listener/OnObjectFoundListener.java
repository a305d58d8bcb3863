package com.lanvora.crm.atracker.listener;

public interface OnObjectFoundListener {
    /**
     * Arguments come in name, type, id order, unlike CrmEntityInfo's id, type, name constructor.
     */
    void onObjectFound(String name, String type, String id);
}
