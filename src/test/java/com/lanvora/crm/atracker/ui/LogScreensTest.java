package com.lanvora.crm.atracker.ui;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvora.crm.atracker.DeviceLogs;
import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.StartApp;
import com.lanvora.crm.atracker.data.BaseActivity;
import com.lanvora.crm.atracker.db.manager.SyncDatabaseManager;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.activity.MainActivity;
import com.lanvora.crm.atracker.ui.fragment.CallLogFragment;
import com.lanvora.crm.atracker.ui.fragment.MessageLogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7 and J8: the drawer's call log and messages list the phone's own logs. */
@RunWith(RobolectricTestRunner.class)
public class LogScreensTest {

    @Test
    public void callLogShowsDeviceCallsWithTheirTrackedState() throws Exception {
        // With pre-config turned off, launch yields MainActivity; otherwise the cast fails.
        Preferences.dontShowPreconfigAnymore();
        MainActivity main = (MainActivity) StartApp.launch();
        long now = System.currentTimeMillis();
        // This call is 2 h old (7,200,000 ms) and the other 1 h old, so the newest-first list puts
        // it second. insert returns its row id.
        int tracked = insert(CallLog.Calls.CONTENT_URI, "number", "+1 555 010 0301", "type", CallLog.Calls.INCOMING_TYPE, "date", now - 7200000, "duration", 30);
        insert(CallLog.Calls.CONTENT_URI, "number", "+1 555 010 0302", "type", CallLog.Calls.OUTGOING_TYPE, "date", now - 3600000, "duration", 30);
        // Recording an activity for that call id marks it tracked, so its row shows icon_tracked
        // and the other row has no icon.
        new SyncDatabaseManager().addEmptyCallActivity(Preferences.getCurrentUserId(), tracked, BaseActivity.ActivityState.CREATED);

        main.findViewById(R.id.drawer_item_call_log).performClick();
        RecyclerView list = rows(main, 2);
        assertTrue(top(main) instanceof CallLogFragment);
        assertEquals(main.getString(R.string.call_log_drawer_title), main.getSupportActionBar().getTitle().toString());
        assertTrue(main.findViewById(R.id.drawer_item_call_log).isSelected());

        assertEquals("+1 555 010 0302", text(list, 0, R.id.phone_call_number1));
        assertNull(((ImageView) list.getChildAt(0).findViewById(R.id.img_phone_call_state)).getDrawable());
        assertEquals("+1 555 010 0301", text(list, 1, R.id.phone_call_number1));
        assertEquals("2 hours ago", text(list, 1, R.id.phone_call_date));
        assertEquals(R.drawable.icon_tracked, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.img_phone_call_state)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void messagesShowDeviceSms() throws Exception {
        Preferences.dontShowPreconfigAnymore();
        MainActivity main = (MainActivity) StartApp.launch();
        insert(DeviceLogs.SMS_URI, "address", "+1 555 010 0401", "protocol", 0, "type", 1, "body", "Hello", "date", System.currentTimeMillis());
        // a draft with no recipient yet
        insert(DeviceLogs.SMS_URI, "type", 3, "body", "See you", "date", System.currentTimeMillis() - 60000);

        main.findViewById(R.id.drawer_item_messages_log).performClick();
        RecyclerView list = rows(main, 2);
        assertTrue(top(main) instanceof MessageLogFragment);
        assertEquals(main.getString(R.string.message_log_drawer_title), main.getSupportActionBar().getTitle().toString());
        assertTrue(main.findViewById(R.id.drawer_item_messages_log).isSelected());
        assertEquals("+1 555 010 0401", text(list, 0, R.id.phone_call_number2));
        // a tap on the draft: it has no number to track
        list.getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(top(main) instanceof MessageLogFragment);
    }

    private static int insert(Uri uri, Object... columns) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columns.length; i += 2) {
            values.put((String) columns[i], String.valueOf(columns[i + 1]));
        }
        // The row id is the last path segment of the returned uri. A null uri or a non-numeric
        // segment throws.
        return Integer.parseInt(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values).getLastPathSegment());
    }

    private static androidx.fragment.app.Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_content);
    }

    private static RecyclerView rows(MainActivity main, int count) throws InterruptedException {
        RecyclerView list = null;
        // At most 100 rounds of 200 ms looper time and 100 ms sleep. If the count is never
        // reached, the loop ends and the asserts below fail.
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            list = main.findViewById(R.id.log_list);
            if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == count) {
                break;
            }
            Thread.sleep(100);
        }
        // Rows are created only once the list is laid out, so it is measured and laid out before
        // its children are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        assertEquals(count, list.getChildCount());
        return list;
    }

    private static String text(RecyclerView list, int row, int id) {
        // The child index matches the adapter position only while every row fits without
        // scrolling.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
