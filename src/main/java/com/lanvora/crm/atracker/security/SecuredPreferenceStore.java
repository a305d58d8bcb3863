package com.lanvora.crm.atracker.security;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.KeyStore;
import java.util.List;

/**
 * The app's door to the encrypted preference store of online.devliving:securedpreferencestore.
 * The library's recovery calls go to the app's own RecoveryHandler.
 */
public final class SecuredPreferenceStore {

    private SecuredPreferenceStore() {
    }

    /**
     * Failures of the library's init reach the caller unchanged.
     */
    public static void init(Context appContext, RecoveryHandler recoveryHandler) throws Exception {
        devliving.online.securedpreferencestore.SecuredPreferenceStore.init(appContext, new RecoveryBridge(recoveryHandler));
    }

    /**
     * Call init first; this only forwards to the library's shared instance.
     */
    public static SharedPreferences getSharedInstance() {
        return devliving.online.securedpreferencestore.SecuredPreferenceStore.getSharedInstance();
    }

    public static void setRecoveryHandler(RecoveryHandler recoveryHandler) {
        // Each call wraps the handler in a new bridge.
        devliving.online.securedpreferencestore.SecuredPreferenceStore.setRecoveryHandler(new RecoveryBridge(recoveryHandler));
    }

    /**
     * The library accepts only its own handler type, so this adapts the app's RecoveryHandler to
     * it.
     */
    private static class RecoveryBridge extends devliving.online.securedpreferencestore.RecoveryHandler {
        private final RecoveryHandler handler;

        RecoveryBridge(RecoveryHandler handler) {
            // A null handler fails only when the library calls recover.
            this.handler = handler;
        }

        @Override
        protected boolean recover(Exception exception, KeyStore keyStore, List<String> aliases, SharedPreferences preferences) {
            // The protected recover is reachable because both classes share this package.
            return handler.recover(exception, keyStore, aliases, preferences);
        }
    }
}
