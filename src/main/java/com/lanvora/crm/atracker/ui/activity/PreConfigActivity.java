package com.lanvora.crm.atracker.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.miscellaneous.Preferences;

/**
 * First-run choice of the CRM kind: Dynamics 365 signs in with OAuth2, any other CRM uses the
 * classic login screen. MainActivity is then restarted and opens the matching login screen.
 */
public class PreConfigActivity extends FlurryActivity {
    private static final String AUTHORIZATION_LOST_KEY = "authorization_lost";

    /**
     * Opens this screen as the only one of a new task; authorizationLost tells the user that the
     * session ended and a new sign-in is needed.
     */
    public static void startInNewTask(Context context, boolean authorizationLost) {
        // authorizationLost travels as an extra and is read in onCreate.
        Intent intent = new Intent(context, PreConfigActivity.class);
        intent.putExtra(AUTHORIZATION_LOST_KEY, authorizationLost);
        // NEW_TASK allows a non-activity context. CLEAR_TASK removes every screen already in the
        // task, so Back cannot return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preconfig);

        findViewById(R.id.preconfig_dynamics_365).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCrmChosen(true);
            }
        });
        findViewById(R.id.preconfig_other_crm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCrmChosen(false);
            }
        });

        // Only on first creation, so the toast is not shown again after a rotation.
        if (savedInstanceState == null && getIntent().getBooleanExtra(AUTHORIZATION_LOST_KEY, false)) {
            Toast.makeText(this, R.string.preconfig_authorization_lost, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Choosing another CRM keeps any non-OAuth2 type already set.
     */
    private void onCrmChosen(boolean isDynamics365) {
        if (isDynamics365) {
            Preferences.setAuthType(AuthType.OAUTH2);
        } else if (Preferences.getAuthType() == AuthType.OAUTH2) {
            // Back to the type the connection settings store for the current server kind.
            Preferences.setAuthType(Preferences.getUseCrmOnline() ? AuthType.Passport : AuthType.UNDEFINED);
        }
        // Set before MainActivity starts, so it does not send the user here again.
        Preferences.dontShowPreconfigAnymore();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(getString(R.string.preconfig_shown_intent_key), true);
        // CLEAR_TOP reuses a MainActivity already in the task and closes the screens above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Finished so that Back from MainActivity does not return here.
        finish();
    }
}
