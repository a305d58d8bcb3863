package com.lanvora.crm.atracker.ui;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.lanvora.crm.atracker.Device;
import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.StartApp;
import com.lanvora.crm.atracker.ui.activity.MainActivity;
import com.lanvora.crm.atracker.ui.activity.PreConfigActivity;
import com.lanvora.crm.atracker.ui.fragment.CallLogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the launcher opens MainActivity on the call log; a first run shows the pre-config screen over it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunShowsPreConfigOverTheCallLog() {
        Device.prepare();
        // The manifest's launcher intent must name MainActivity, not the pre-config screen, or a
        // first run would never build the call log underneath.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        MainActivity main = (MainActivity) StartApp.start(launcher);
        Fragment root = main.getSupportFragmentManager().findFragmentById(R.id.activity_content);
        // On a first run MainActivity still shows the call log with its title; the pre-config
        // screen only opens on top of it.
        assertTrue(root instanceof CallLogFragment);
        assertEquals(main.getString(R.string.call_log_drawer_title), main.getSupportActionBar().getTitle().toString());

        // Robolectric records started activities instead of opening them; the pre-config one must
        // be the next recorded on the application.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PreConfigActivity.class.getName(), next.getComponent().getClassName());
    }
}
