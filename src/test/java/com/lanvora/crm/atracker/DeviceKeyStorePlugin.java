package com.lanvora.crm.atracker;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import standin.keystore.AndroidKeyStoreProvider;

/** The device's key store, there before Android creates the application (TrackerApplication opens the secured store). */
public class DeviceKeyStorePlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
    }
}
