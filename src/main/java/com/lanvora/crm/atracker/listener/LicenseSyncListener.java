package com.lanvora.crm.atracker.listener;

public interface LicenseSyncListener {
    enum LicenseSyncReason {
        NO_PURCHASES, SERVER_DOWN, LICENSE_EXPIRED
    }

    void onLicenseSyncFail(LicenseSyncReason reason);
}
