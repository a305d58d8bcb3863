package com.lanvora.crm.atracker.ui;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.StartApp;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.activity.MainActivity;
import com.lanvora.crm.atracker.ui.activity.PreConfigActivity;
import com.lanvora.crm.atracker.ui.fragment.LoginFragment;
import com.lanvora.crm.atracker.ui.fragment.Oauth2Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: the first-run choice leads to the login screen of the kind chosen, and is not asked again. */
@RunWith(RobolectricTestRunner.class)
public class PreConfigTest {

    @Test
    public void dynamics365OpensOauth2Login() {
        Fragment login = choose(R.id.preconfig_dynamics_365);
        assertTrue(login instanceof Oauth2Fragment);
        assertEquals(AuthType.OAUTH2, Preferences.getAuthType());
        // A fresh launch must go straight to MainActivity with the chosen login on top, so the
        // choice was kept; the cast fails if pre-config reappears.
        assertTrue(top((MainActivity) StartApp.launch()) instanceof Oauth2Fragment);
    }

    @Test
    public void otherCrmOpensLogin() {
        Fragment login = choose(R.id.preconfig_other_crm);
        assertTrue(login instanceof LoginFragment);
        // Only "not OAuth2" is required here; which other type gets stored is left open.
        assertFalse(AuthType.OAUTH2 == Preferences.getAuthType());
        assertTrue(top((MainActivity) StartApp.launch()) instanceof LoginFragment);
    }

    private static Fragment choose(int button) {
        Activity preConfig = StartApp.launch();
        assertTrue(preConfig instanceof PreConfigActivity);
        preConfig.findViewById(button).performClick();
        // Choosing finishes the pre-config screen and clears the first-run flag, so the second
        // launch in each test does not come back here.
        assertTrue(preConfig.isFinishing());
        assertFalse(Preferences.isShowPreconfig());

        Intent next = shadowOf(preConfig).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Defaulting to false makes a missing extra fail the test as well as a false one.
        assertTrue(next.getBooleanExtra(preConfig.getString(R.string.preconfig_shown_intent_key), false));
        // Robolectric only records the intent, so the next activity is started by hand from it.
        MainActivity main = (MainActivity) StartApp.start(next);
        assertEquals(main.getString(R.string.configuration_drawer_title), main.getSupportActionBar().getTitle().toString());
        return top(main);
    }

    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_content);
    }
}
