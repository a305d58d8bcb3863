/*
 * Deletes key-store entries, either for a given list of aliases or for every alias, and clears a
 * preferences file, treating a null argument as a no-op. Subclasses implement recover, which
 * receives a failure together with the key store, aliases and preferences these helpers work on.
 */
package com.lanvora.crm.atracker.security;

import android.content.SharedPreferences;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Collections;
import java.util.List;

public abstract class RecoveryHandler {

    void clearKeyStore(KeyStore keyStore, List<String> aliasesToClear) throws KeyStoreException {
        if (keyStore == null || aliasesToClear == null) {
            return;
        }

        for (String alias : aliasesToClear) {
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
        }
    }

    void clearKeystore(KeyStore keyStore) throws KeyStoreException {
        if (keyStore == null) {
            return;
        }

        // Copying the aliases into a list first means entries are deleted while iterating a
        // snapshot, not the key store's live enumeration.
        List<String> aliases = Collections.list(keyStore.aliases());
        for (String alias : aliases) {
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
        }
    }

    void clearPreferences(SharedPreferences preferences) {
        if (preferences == null) {
            return;
        }
        // apply() commits the cleared editor asynchronously, so the method returns before the
        // write reaches disk.
        preferences.edit().clear().apply();
    }

    protected abstract boolean recover(Exception exception, KeyStore keyStore, List<String> aliases, SharedPreferences preferences);

}
