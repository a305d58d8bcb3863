package com.lanvora.crm.atracker.security;

import android.content.SharedPreferences;

import com.lanvora.crm.atracker.logger.Logger;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.List;

/**
 * Recovers from lost keys by deleting them and the values they encrypted.
 */
public class DefaultRecoveryHandler extends RecoveryHandler {

    @Override
    protected boolean recover(Exception exception, KeyStore keyStore, List<String> aliases, SharedPreferences preferences) {
        Logger.logApplicationException(exception, "DefaultRecoveryHandler: secured store keys are lost, clearing the store.");
        try {
            // Keys go first. If this throws, the preferences are left as they are and false is
            // returned.
            clearKeyStore(keyStore, aliases);
            clearPreferences(preferences);
            // The result goes back to the library through SecuredPreferenceStore's RecoveryBridge.
            return true;
        } catch (KeyStoreException e) {
            Logger.logApplicationException(e, "DefaultRecoveryHandler: cannot clear the key store.");
            return false;
        }
    }
}
