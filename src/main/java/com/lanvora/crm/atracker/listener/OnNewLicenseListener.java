package com.lanvora.crm.atracker.listener;

public interface OnNewLicenseListener {
    void onNewLicense();
}
