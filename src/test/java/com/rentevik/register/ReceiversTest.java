/*
 * Checks the receivers that post reminder notifications and re-arm reminders after boot. Local
 * time is pinned to noon, so slot 1's reminders fall at 13:15 and 14:45. Alarms are fired through
 * the shadow AlarmManager, and the main looper is idled so the queued broadcast reaches its
 * receiver before notifications are counted.
 */
package com.rentevik.register;

import static com.rentevik.register.Fixtures.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Context app;
    private NotificationManager nm;

    @Before
    public void pinNoon() {
        Fixtures.pinLocalTime(12 * 60);
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void restore() {
        Fixtures.restoreTimeZone();
    }

    /** Slot 1 (13:00-15:00, named B) is the only active one; marked tells whether it is marked today. */
    private static String payload(boolean marked) {
        return json("{'schedule':{'active':[1],'start':['07:00','13:00','17:00'],"
            + "'end':['11:30','15:00','20:00'],'names':['A','B','C']},"
            + "'dayState':{'date':'" + Fixtures.date(0) + "','marked':[false," + marked + ",false],"
            + "'holiday':[false,false,false]}}");
    }

    private String text(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void reminderAlarmPostsTheSlotsNotification() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("AndroidBridge");
        bridge.scheduleReminders(payload(false));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires both reminder alarms, earliest first; the idle on the next line delivers the
        // broadcasts they queue.
        for (ScheduledAlarm alarm : Fixtures.alarms(AlarmHelper.ACTION_REMIND)) shadowOf(am).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        // Reminder 0 (id 2) has the start text, reminder 1 (id 3) the before-end text.
        assertEquals(2, shadowOf(nm).size());
        assertTrue(text(2).startsWith("B "));
        // Only the before-end text carries U+2014, so the two reminders differ in content, not
        // just in id.
        assertFalse(text(2).contains("\u2014"));
        assertTrue(text(3).startsWith("B "));
        assertTrue(text(3).contains("\u2014"));

        nm.cancelAll();
        // The receiver gets only slot and reminder numbers, so the marked flag must come from the
        // payload this call saves.
        bridge.scheduleReminders(payload(true));
        new ReminderReceiver().onReceive(app, new Intent(app, ReminderReceiver.class)
            .putExtra("slot", 1).putExtra("reminder", 0));
        // An intent with no slot or reminder extras posts nothing and throws nothing.
        new ReminderReceiver().onReceive(app, new Intent(app, ReminderReceiver.class));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void bootReArmsTheStoredReminders() {
        AlarmHelper.saveSchedule(app, payload(false));
        // Sent as a plain broadcast and then idled, so the receiver registered for boot runs on
        // the main looper.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // These are the same times as scheduling directly, rebuilt from the payload saveSchedule
        // stored, with no activity running.
        assertEquals(Arrays.asList("13:15 1/0", "14:45 1/1"), Fixtures.reminders());
    }
}
