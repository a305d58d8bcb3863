package com.lanvora.crm.atracker.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.StartApp;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.activity.MainActivity;
import com.lanvora.crm.atracker.ui.dialog.RulePendingDialog;
import com.lanvora.crm.atracker.ui.fragment.AboutFragment;
import com.lanvora.crm.atracker.ui.fragment.FaqFragment;
import com.lanvora.crm.atracker.ui.fragment.GlobalRuleFragment;
import com.lanvora.crm.atracker.ui.fragment.LoginFragment;
import com.lanvora.crm.atracker.ui.fragment.PendingActivitiesFragment;
import com.lanvora.crm.atracker.ui.fragment.PurchaseFragment;
import com.lanvora.crm.atracker.ui.fragment.SettingsFragment;
import com.lanvora.crm.atracker.ui.fragment.TrackingRulesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15, J16, J19 and the drawer: each entry opens its screen with its title and active item. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void settingsChangeSignatureAndRetryInterval() {
        MainActivity main = open(R.id.drawer_item_settings, SettingsFragment.class, R.string.settings_drawer_title);
        // Call recording is expected hidden both in settings and in the drawer.
        assertEquals(View.GONE, main.findViewById(R.id.call_recording_group).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.drawer_item_call_recording).getVisibility());

        SwitchCompat signatureSwitch = main.findViewById(R.id.signature_switch);
        assertTrue(signatureSwitch.isChecked());
        // The toggler row is clicked, not the switch; turning the signature off must also disable
        // its text field.
        click(main.findViewById(R.id.signature_toggler));
        assertFalse(signatureSwitch.isChecked());
        assertFalse(Preferences.isSignatureEnabled());
        assertFalse(main.findViewById(R.id.signature_edit_text).isEnabled());
        click(main.findViewById(R.id.signature_toggler));
        assertTrue(Preferences.isSignatureEnabled());

        click(main.findViewById(R.id.signature_edit));
        // The edit dialog must be the latest dialog and an AlertDialog, or the cast fails.
        AlertDialog signature = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) signature.findViewById(R.id.signature)).setText("Sent from my phone by QA");
        click(signature.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(signature.isShowing());
        assertEquals("Sent from my phone by QA", Preferences.getSignature());
        assertEquals("Sent from my phone by QA", ((TextView) main.findViewById(R.id.signature_edit_text)).getText().toString());

        click(main.findViewById(R.id.rule_pending));
        Dialog pending = ShadowDialog.getLatestDialog();
        click(pending.findViewById(R.id.choice_h));
        assertFalse(pending.isShowing());
        // The choice is stored as the enum's ordinal, so reordering RulePending changes what saved
        // values mean.
        assertEquals(RulePendingDialog.RulePending.HOUR.ordinal(), Preferences.getGRulePending());
        assertEquals(main.getString(R.string.dialog_rule_pending_hour), ((TextView) main.findViewById(R.id.rule_pending_text)).getText().toString());
    }

    @Test
    public void faqAndAboutPages() throws Exception {
        MainActivity main = open(R.id.drawer_item_faq, FaqFragment.class, R.string.faq_drawer_title);
        ViewGroup faq = main.findViewById(R.id.main_faq_view);
        // The WebView is expected as the last child of the FAQ container.
        WebView page = (WebView) faq.getChildAt(faq.getChildCount() - 1);
        // Loaded through the android_res URL of raw/faq.htm; the block below checks that resource
        // holds HTML.
        assertEquals("file:///android_res/raw/faq.htm", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = main.getResources().openRawResource(R.raw.faq)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
        }

        open(main, R.id.drawer_item_about, AboutFragment.class, R.string.about_drawer_title);
        // The name is expected as the first TextView of the first child group of the about view.
        ViewGroup about = (ViewGroup) ((ViewGroup) top(main).getView()).getChildAt(0);
        assertEquals(main.getString(R.string.app_name), ((TextView) about.getChildAt(0)).getText().toString());
        // The version is hard-coded as "3.7", so this fails whenever the app's version name
        // changes.
        assertEquals(main.getString(R.string.about_version_pattern, "3.7"), ((TextView) main.findViewById(R.id.about_version)).getText().toString());
        String license = ((TextView) main.findViewById(R.id.about_license)).getText().toString();
        // With no current license this tests contains(""), which always passes; the non-empty
        // check below is what covers that case.
        assertTrue(license, license.contains(Preferences.getCurrentLicense() == null ? "" : Preferences.getCurrentLicense().getFriendlyName()));
        assertFalse(license.isEmpty());
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        // Every item is opened in the same activity, so each step also checks switching away from
        // the previous screen.
        MainActivity main = open(R.id.drawer_item_rules, TrackingRulesFragment.class, R.string.rules_drawer_title);
        open(main, R.id.drawer_item_pending, PendingActivitiesFragment.class, R.string.pending_list_drawer_title);
        open(main, R.id.drawer_global_item_rules, GlobalRuleFragment.class, R.string.global_rules_drawer_title);
        open(main, R.id.drawer_item_buy, PurchaseFragment.class, R.string.purchase_drawer_title);
        open(main, R.id.drawer_item_login, LoginFragment.class, R.string.configuration_drawer_title);
    }

    private static MainActivity open(int item, Class<? extends Fragment> screen, int title) {
        // Without clearing the first-run flag, launch returns the pre-config screen and the cast
        // fails.
        Preferences.dontShowPreconfigAnymore();
        MainActivity main = (MainActivity) StartApp.launch();
        open(main, item, screen, title);
        return main;
    }

    private static void open(MainActivity main, int item, Class<? extends Fragment> screen, int title) {
        click(main.findViewById(item));
        // Idling for two seconds of looper time, not just idle(), lets delayed posts run before
        // the screen, title and selection are checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertSame(screen, top(main).getClass());
        assertEquals(main.getString(title), main.getSupportActionBar().getTitle().toString());
        assertTrue(main.findViewById(item).isSelected());
    }

    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_content);
    }

    private static void click(View view) {
        // Draining the main looper after every click lets posted work and dialog dismissals finish
        // before assertions.
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }
}
