/*
 * Subclassing activities open an analytics session in onStart and end it in onStop.
 */
package com.lanvora.crm.atracker.ui.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;

/**
 * Base activity that starts and ends a Flurry Analytics session
 */
public class FlurryActivity extends AppCompatActivity {

    /**
     * Static flags shared by every subclass; clearing one skips that call everywhere.
     */
    public static boolean START_SESSION = true;
    public static boolean END_SESSION = true;

    @Override
    protected void onStart() {
        super.onStart();
        if (START_SESSION) {
            FlurryAgent.onStartSession(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (END_SESSION) {
            FlurryAgent.onEndSession(this);
        }
    }
}
