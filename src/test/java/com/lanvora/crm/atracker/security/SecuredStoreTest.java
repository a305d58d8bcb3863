package com.lanvora.crm.atracker.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.StandIn;
import com.lanvora.crm.atracker.StartApp;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.activity.MainActivity;
import com.lanvora.crm.atracker.ui.fragment.LoginFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The credentials in the secured store outlive a restart; lost keys log the user out. */
@RunWith(RobolectricTestRunner.class)
public class SecuredStoreTest {

    /**
     * Each test starts the server and opens the store afresh, as a new process would.
     */
    @Before
    public void start() throws Exception {
        StandIn.start();
        restart();
    }

    @Test
    public void credentialsReadBackAfterRestart() throws Exception {
        logIn();
        restart();
        assertEquals("CONTOSO\\lena", Preferences.getCryptedUserName());
        assertEquals("pass@word1", Preferences.getCryptedPassword());
        // The raw preferences file must contain neither the password nor the user name as plain
        // text.
        String file = RuntimeEnvironment.getApplication().getSharedPreferences("SPS_file", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(file, file.contains("pass@word1") || file.contains("lena"));
    }

    @Test
    public void lostKeysShowToastAndLogOut() throws Exception {
        logIn();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // With every AndroidKeyStore entry gone, stored values can no longer be read.
        for (String alias : Collections.list(keyStore.aliases())) {
            keyStore.deleteEntry(alias);
        }
        // The first read after the keys are lost triggers the logout, and its toast is posted to
        // the main looper.
        Preferences.getCryptedUserName();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Security settings have changed. Please relogin!", ShadowToast.getTextOfLatestToast());
        assertEquals(Preferences.ConnectionState.NONE, Preferences.getConnectionState());
        assertEquals(-1, Preferences.getCurrentUserId());

        MainActivity next = (MainActivity) StartApp.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(StartApp.describe(next), next.getSupportFragmentManager().findFragmentById(R.id.activity_content) instanceof LoginFragment);
    }

    /** What a new process does: the library's shared store is gone and TrackerApplication opens it again. */
    private static void restart() throws Exception {
        // The library keeps one shared instance in a static field. Clearing it makes onCreate open
        // a new one; renaming the field makes this throw NoSuchFieldException.
        Field store = devliving.online.securedpreferencestore.SecuredPreferenceStore.class.getDeclaredField("mInstance");
        store.setAccessible(true);
        store.set(null, null);
        ((TrackerApplication) RuntimeEnvironment.getApplication()).onCreate();
    }

    /** From the start: pre-config "other CRM", then the on-premise login as Lena (one organization). */
    private static void logIn() throws Exception {
        Activity preConfig = StartApp.launch();
        preConfig.findViewById(R.id.preconfig_other_crm).performClick();
        MainActivity main = (MainActivity) StartApp.start(shadowOf(preConfig).getNextStartedActivity());
        ((EditText) main.findViewById(R.id.url_edit)).setText(StandIn.URL);
        ((EditText) main.findViewById(R.id.username_edit)).setText("CONTOSO\\lena");
        ((EditText) main.findViewById(R.id.password_edit)).setText("pass@word1");
        main.findViewById(R.id.connect_btn).performClick();
        // Waits at most 200 times 100 ms, so 20 s, for the login.
        for (int i = 0; i < 200 && Preferences.getConnectionState() != Preferences.ConnectionState.SUCCESS; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(Preferences.ConnectionState.SUCCESS, Preferences.getConnectionState());
    }
}
