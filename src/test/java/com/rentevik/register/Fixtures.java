/*
 * Gives the Robolectric tests shared helpers. pinLocalTime swaps the JVM-wide default time zone so
 * the real clock reads a chosen local time, and date and reminders then read dates and times in
 * that zone. alarms and intentOf read back what the app set on the shadow AlarmManager, and json
 * turns single-quoted payload text into JSON. A test that pins the time must call restoreTimeZone
 * afterwards, because the default zone outlives the test.
 */
package com.rentevik.register;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Test helper. The app reads the real clock, so each test picks the default time zone that puts
 * the local time of day where the test needs it: the tests pass alike at any hour.
 */
final class Fixtures {
    /**
     * Captured when the class loads, before any test pins a zone, so restoreTimeZone returns the
     * JVM's own zone.
     */
    private static final TimeZone ORIGINAL = TimeZone.getDefault();

    private Fixtures() {}

    /** Makes the local time now fall at minuteOfDay (to the minute). */
    static void pinLocalTime(int minuteOfDay) {
        long utcMin = System.currentTimeMillis() / 60000L % 1440;
        // The offset is chosen so that local = UTC + off. Example: a target of 720 (12:00) at UTC
        // 15:30 (930) gives (720 - 930 + 1440) % 1440 = 1230. That is over 720, so it becomes
        // -210, the zone is GMT-03:30, and local time is 12:00.
        int off = (int) ((minuteOfDay - utcMin + 1440) % 1440);
        // Folding keeps the offset within half a day either way, from -719 to +720 minutes.
        if (off > 720) off -= 1440;
        int abs = Math.abs(off);
        TimeZone.setDefault(TimeZone.getTimeZone(
            String.format(Locale.US, "GMT%s%02d:%02d", off < 0 ? "-" : "+", abs / 60, abs % 60)));
    }

    static void restoreTimeZone() {
        TimeZone.setDefault(ORIGINAL);
    }

    /** The local date dayOffset days from today, as yyyy-MM-dd. */
    static String date(int dayOffset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /** JSON written with single quotes, for readable payloads in the tests. */
    static String json(String singleQuoted) {
        // Every single quote is replaced, so payload values written this way cannot contain an
        // apostrophe.
        return singleQuoted.replace('\'', '"');
    }

    /** The alarms set with this action, earliest first. */
    static List<ScheduledAlarm> alarms(String action) {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> out = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (action.equals(intentOf(a).getAction())) out.add(a);
        }
        // ScheduledAlarm compares by trigger time, which gives the earliest-first order.
        Collections.sort(out);
        return out;
    }

    static Intent intentOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** Each reminder alarm as "HH:mm slot/reminder", earliest first. */
    static List<String> reminders() {
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.US);
        List<String> out = new ArrayList<>();
        for (ScheduledAlarm a : alarms(AlarmHelper.ACTION_REMIND)) {
            Intent i = intentOf(a);
            // format accepts the millisecond long as a Number and renders it in the default,
            // possibly pinned, zone; a missing extra shows as -1.
            out.add(fmt.format(a.triggerAtTime) + " " + i.getIntExtra("slot", -1) + "/" + i.getIntExtra("reminder", -1));
        }
        return out;
    }
}
