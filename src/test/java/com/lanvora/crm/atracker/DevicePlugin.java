package com.lanvora.crm.atracker;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import standin.keystore.AndroidKeyStoreProvider;

/**
 * The phone's part that must be there before Android creates the application: its key store (TrackerApplication
 * opens the secured store), and its VM's name, by which Retrofit hands its callbacks to the main thread as on a phone.
 */
public class DevicePlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // Installed before the application is created, because the app opens its secured store at
        // startup.
        AndroidKeyStoreProvider.install();
        String vm = System.getProperty("java.vm.name");
        // Retrofit's Platform picks its callback executor from the VM name once, when the class is
        // loaded. Loading it here under "Dalvik" makes callbacks run on the main looper.
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, DevicePlugin.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            // The real name comes back even if loading fails.
            System.setProperty("java.vm.name", vm);
        }
    }
}
