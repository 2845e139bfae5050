/*
 * Keeps the schedule JSON handed over by the web page in shared preferences and turns it into at
 * most six alarms a day: two for each of three slots. scheduleFromJson stores the payload and,
 * when it has changed, rescheduleFromPayload cancels every reminder alarm and then arms a start
 * reminder 15 minutes after each slot begins and an end reminder 15 minutes before it ends. When
 * an alarm fires, ReminderReceiver calls showReminder, which reads the stored payload again and
 * skips slots that are inactive, on holiday or already marked today before it posts a
 * notification. The stored payload, the permission-asked flag and the alarm request codes 0..5 are
 * the state these paths share.
 */
package com.rentevik.register;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmHelper {

  /**
   * One preferences file holds both the schedule payload and the KEY_ASKED flag, so clearing it
   * resets both.
   */
  public static final String PREFS = "reminder_schedule";
  public static final String KEY_PAYLOAD = "payload";
  /**
   * Reminders post only to this channel ID; createChannel deletes the channel under OLD_CHANNEL_ID
   * each time it builds this one.
   */
  public static final String CHANNEL_ID = "rentevik_reminders_v2";
  public static final String OLD_CHANNEL_ID = "rentevik_reminders";
  /**
   * Set on every reminder intent; cancelAllAlarms rebuilds intents with the same component and
   * action so they match the armed PendingIntents, because extras are not part of that match.
   */
  public static final String ACTION_REMIND = "com.rentevik.register.ACTION_REMIND";
  public static final String KEY_ASKED = "perm_asked";
  public static final String PERM_POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

  /**
   * Fallback slot names by index 0..2, used when the payload has no non-empty name for a slot.
   */
  private static final String[] DEFAULT_NAMES = new String[] {
    "\u0635\u0628\u062d", "\u062f\u0648\u067e\u06c1\u0631", "\u0634\u0627\u0645"
  };

  /* --- storage: save exactly the JSON string the page gives us --- */

  public static void saveSchedule(Context ctx, String payloadJson) {
    // Stores the payload without touching alarms or widgets; the next rescheduleToday picks it up.
    if (ctx == null || payloadJson == null) return;
    try {
      SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      sp.edit().putString(KEY_PAYLOAD, payloadJson).apply();
    } catch (Exception ignored) {}
  }

  private static String loadPayloadString(Context ctx) {
    if (ctx == null) return null;
    try {
      SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      return sp.getString(KEY_PAYLOAD, null);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Null or malformed JSON becomes null, and rescheduleFromPayload then only cancels, leaving no
   * reminders armed.
   */
  private static JSONObject parse(String json) {
    if (json == null) return null;
    try {
      return new JSONObject(json);
    } catch (Exception e) {
      return null;
    }
  }

  /* --- public API --- */

  public static void scheduleFromJson(Activity act, String payloadJson) {
    if (act == null || payloadJson == null) return;
    try {
      SharedPreferences sp = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      // The previous payload is read before it is overwritten so that an unchanged payload can be
      // detected below.
      String old = sp.getString(KEY_PAYLOAD, null);
      sp.edit().putString(KEY_PAYLOAD, payloadJson).apply();

      // every call refreshes the widgets
      WidgetHelper.refreshAll(act);
      ensureNotificationPermission(act);

      // identical payload: alarms are already in place
      if (payloadJson.equals(old)) return;

      // A payload that fails to parse reaches rescheduleFromPayload as null, which cancels all
      // alarms and arms none.
      rescheduleFromPayload(act, parse(payloadJson));
    } catch (Exception ignored) {}
  }

  /**
   * Alarms are cancelled before the payload is removed; afterwards rescheduleToday finds nothing
   * stored and arms nothing.
   */
  public static void cancelAll(Context ctx) {
    if (ctx == null) return;
    try {
      cancelAllAlarms(ctx);
      SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      sp.edit().remove(KEY_PAYLOAD).apply();
    } catch (Exception ignored) {}
  }

  /**
   * Rebuilds only today's reminders from whatever payload is stored; with no payload it just
   * cancels.
   */
  public static void rescheduleToday(Context ctx) {
    if (ctx == null) return;
    try {
      rescheduleFromPayload(ctx, parse(loadPayloadString(ctx)));
    } catch (Exception ignored) {}
  }

  /**
   * Cancelling first means a slot that is no longer active keeps no stale alarm, and calling this
   * twice never leaves duplicates.
   */
  private static void rescheduleFromPayload(Context ctx, JSONObject payload) {
    // clean slate before rebuilding from the given payload
    cancelAllAlarms(ctx);
    if (payload == null) return;
    try {
      String today = todayString();
      long now = System.currentTimeMillis();

      // Start reminders use request code slot*2 and end reminders slot*2+1, giving 0..5 for the
      // three slots, which is the range cancelAllAlarms clears.
      for (int slot = 0; slot < 3; slot++) {
        if (!isActive(payload, slot)) continue;
        if (isHoliday(payload, today, slot)) continue;
        if (isMarked(payload, today, slot)) continue;

        int startMin = timeMinutes(scheduleArray(payload, "start"), slot);
        int endMin = timeMinutes(scheduleArray(payload, "end"), slot);
        // A missing or malformed start or end time skips the whole slot rather than arming only
        // one reminder.
        if (startMin < 0 || endMin < 0) continue;

        // For example, start "08:00" gives 480, plus 15 is 495, which fires at 08:15 today.
        long startAt = triggerMillis(startMin + 15); // 15 min after start
        long endAt = triggerMillis(endMin - 15);     // 15 min before end

        // For example, start 08:00 and end 08:20 give startAt 08:15 and endAt 08:05, so only the
        // start reminder is armed.
        if (startAt >= endAt) {
          // slot too short for two reminders: only the start reminder
          if (startAt > now) scheduleOne(ctx, slot * 2, startAt, slot, 0);
        } else {
          // Times already past are skipped, so a call late in the day arms only what remains;
          // nothing is armed for tomorrow until a later call.
          if (startAt > now) scheduleOne(ctx, slot * 2, startAt, slot, 0);
          if (endAt > now) scheduleOne(ctx, slot * 2 + 1, endAt, slot, 1);
        }
      }
    } catch (Exception ignored) {}
  }

  /**
   * FLAG_UPDATE_CURRENT lets a reused request code replace the extras of the existing
   * PendingIntent, and AlarmManager replaces an earlier alarm set with a matching PendingIntent.
   */
  public static void scheduleOne(Context ctx, int requestCode, long triggerAtMillis, int slot, int reminder) {
    try {
      AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;

      Intent i = new Intent(ctx, ReminderReceiver.class);
      i.setAction(ACTION_REMIND);
      i.putExtra("slot", slot);
      i.putExtra("reminder", reminder);

      PendingIntent pi = PendingIntent.getBroadcast(
        ctx,
        requestCode,
        i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );

      // On Android 12 and later, without exact-alarm permission, this falls back to an inexact
      // alarm that may fire late but can still fire in idle mode.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
      } else {
        am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
      }
    } catch (Exception ignored) {}
  }

  /* --- cancel every reminder alarm that currently exists (request codes 0..5) --- */

  private static void cancelAllAlarms(Context ctx) {
    try {
      AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      // The bound of 6 matches slot*2+reminder for slots 0..2.
      for (int rc = 0; rc < 6; rc++) {
        Intent i = new Intent(ctx, ReminderReceiver.class);
        i.setAction(ACTION_REMIND);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so only armed ones
        // are cancelled; cancelling the PendingIntent too makes later lookups return null.
        PendingIntent pi = PendingIntent.getBroadcast(
          ctx, rc, i,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE
        );
        if (pi != null) {
          am.cancel(pi);
          pi.cancel();
        }
      }
    } catch (Exception ignored) {}
  }

  public static void showReminder(Context ctx, int slot, int reminder) {
    // These bounds also keep the DEFAULT_NAMES lookup in slotName within its array.
    if (ctx == null || slot < 0 || slot > 2) return;
    try {
      // re-check the stored payload when the alarm fires
      JSONObject p = parse(loadPayloadString(ctx));
      if (p == null) return;
      if (!isActive(p, slot)) return;

      String today = todayString();
      if (isHoliday(p, today, slot)) return;
      if (isMarked(p, today, slot)) return;

      // more than an hour after the slot ended: drop the reminder
      int endMin = timeMinutes(scheduleArray(p, "end"), slot);
      // For example, end "10:00" is 600, so a reminder arriving at 11:01 (661) or later is
      // dropped.
      if (endMin >= 0) {
        Calendar nowCal = Calendar.getInstance();
        int nowMin = nowCal.get(Calendar.HOUR_OF_DAY) * 60 + nowCal.get(Calendar.MINUTE);
        if (nowMin > endMin + 60) return;
      }

      String sname = slotName(p, slot);
      String body;
      // Reminder 1 is the end reminder; any other value gets the start text.
      if (reminder == 1) {
        body = sname + " \u06a9\u06cc \u062d\u0627\u0636\u0631\u06cc \u0627\u0628\u06be\u06cc \u0628\u0627\u0642\u06cc \u06c1\u06d2 \u2014 \u06a9\u0644\u0627\u0633 \u062e\u062a\u0645 \u06c1\u0648\u0646\u06d2 \u0648\u0627\u0644\u06cc \u06c1\u06d2";
      } else {
        body = sname + " \u06a9\u06cc \u062d\u0627\u0636\u0631\u06cc \u0627\u0628\u06be\u06cc \u0646\u06c1\u06cc\u06ba \u0644\u06af\u06cc";
      }

      // On Android 8 and later the channel must exist before a notification is posted to it.
      createChannel(ctx);

      Intent tapIntent = new Intent();
      tapIntent.setClassName(ctx, "com.rentevik.register.MainActivity");
      tapIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Codes 1000..1005 give each slot and reminder its own tap PendingIntent, separate from the
      // alarm codes 0..5.
      int tapRc = slot * 2 + 1000 + reminder;
      PendingIntent tap = PendingIntent.getActivity(
        ctx,
        tapRc,
        tapIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );

      // fall back to a system icon when the bell drawable is missing
      int iconId = ctx.getResources().getIdentifier("ic_bell", "drawable", ctx.getPackageName());
      // getIdentifier returns 0 when no resource by that name exists.
      if (iconId == 0) iconId = android.R.drawable.ic_dialog_info;

      Notification.Builder b;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        b = new Notification.Builder(ctx, CHANNEL_ID);
      } else {
        b = new Notification.Builder(ctx);
      }

      b.setContentTitle("\u0646\u0645\u0648\u0646\u06c1 \u0627\u06a9\u06cc\u0688\u0645\u06cc")
       .setContentText(body)
       .setStyle(new Notification.BigTextStyle().bigText(
         body + "\n" + '\u062D' + '\u0627' + '\u0636' + '\u0631' + '\u06CC' + ' ' + '\u0644' + '\u06AF' + '\u0627' + '\u0646' + '\u06D2' + ' ' + '\u06A9' + '\u06D2' + ' ' + '\u0644' + '\u06CC' + '\u06D2' + ' ' + '\u0627' + '\u06CC' + '\u067E' + ' ' + '\u06A9' + '\u06BE' + '\u0648' + '\u0644' + '\u06CC' + '\u06BA'
       ))
       .setSmallIcon(iconId)
       .setContentIntent(tap)
       .setAutoCancel(true);

      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) {
        // The notification ID slot*2+reminder is 0..5, so a new notification for the same slot and
        // reminder replaces the earlier one.
        nm.notify(slot * 2 + reminder, b.build());
      }
    } catch (Exception ignored) {}
  }

  /**
   * Runs at startup, at each broadcast to BootReceiver and before every notification; creating a
   * channel whose ID already exists does not reset its sound or importance.
   */
  public static void createChannel(Context ctx) {
    try {
      if (ctx == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      // retire the old channel; channel settings can't be changed once created
      try {
        nm.deleteNotificationChannel(OLD_CHANNEL_ID);
      } catch (Exception ignored) {}
      NotificationChannel ch = new NotificationChannel(
        CHANNEL_ID,
        "\u062d\u0627\u0636\u0631\u06cc \u06cc\u0627\u062f\u062f\u06c1\u0627\u0646\u06cc\u0627\u06ba",
        NotificationManager.IMPORTANCE_HIGH
      );
      ch.setDescription("\u06a9\u0644\u0627\u0633 \u06a9\u06cc \u062d\u0627\u0636\u0631\u06cc \u06a9\u06cc \u06cc\u0627\u062f\u062f\u06c1\u0627\u0646\u06cc\u0627\u06ba");
      // custom bell sound, if bundled
      int soundId = ctx.getResources().getIdentifier("bell_chime", "raw", ctx.getPackageName());
      if (soundId != 0) {
        Uri snd = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + soundId);
        AudioAttributes aa = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build();
        ch.setSound(snd, aa);
      }
      nm.createNotificationChannel(ch);
    } catch (Exception ignored) {}
  }

  // ask for the notification permission once only
  public static void ensureNotificationPermission(Activity act) {
    try {
      // The notification runtime permission exists only from Android 13, so earlier versions never
      // prompt.
      if (act == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
      SharedPreferences sp = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      if (sp.getBoolean(KEY_ASKED, false)) return;
      if (act.checkSelfPermission(PERM_POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
        // Recording the flag when permission is already granted lets later calls return at the
        // flag check.
        sp.edit().putBoolean(KEY_ASKED, true).apply();
        return;
      }
      // The flag is set before asking, so after a denial or a dismissed dialog this method never
      // prompts again.
      sp.edit().putBoolean(KEY_ASKED, true).apply();
      // JavaScript bridge calls arrive on a WebView background thread, so the request is posted to
      // the UI thread.
      act.runOnUiThread(new PermAsk(act));
    } catch (Exception ignored) {}
  }

  /**
   * Holds the activity for the posted request; 101 is the request code given to
   * requestPermissions.
   */
  private static class PermAsk implements Runnable {
    private final Activity act;
    PermAsk(Activity a) { act = a; }
    public void run() {
      try {
        act.requestPermissions(new String[] { PERM_POST_NOTIFICATIONS }, 101);
      } catch (Exception ignored) {}
    }
  }

  /**
   * Combines the app-wide notification switch with the Android 13 runtime permission; below
   * Android 7 there is no switch to read, so this returns true.
   */
  public static boolean notificationsEnabled(Context ctx) {
    try {
      if (ctx == null) return false;
      boolean os = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) os = nm.areNotificationsEnabled();
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (!os) return false;
        return ctx.checkSelfPermission(PERM_POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
      }
      return os;
    } catch (Exception e) {
      return false;
    }
  }

  /* --- helpers --- */

  private static String todayString() {
    // Locale.US keeps ASCII digits, so this text compares directly with the payload's date strings
    // in dayState and isHoliday.
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    return fmt.format(new Date());
  }

  /**
   * Calendar is lenient by default, so values outside 0..1439 roll into the next or previous day:
   * 1445 gives 00:05 tomorrow, and -5 gives 23:55 yesterday, which is past and gets skipped.
   */
  private static long triggerMillis(int minutesOfDay) {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, minutesOfDay / 60);
    cal.set(Calendar.MINUTE, minutesOfDay % 60);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis();
  }

  private static JSONObject scheduleObj(JSONObject p) {
    try {
      return p.getJSONObject("schedule");
    } catch (Exception e) {
      return null;
    }
  }

  private static JSONArray scheduleArray(JSONObject p, String key) {
    try {
      JSONObject s = scheduleObj(p);
      if (s == null) return null;
      return s.getJSONArray(key);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * "active" lists slot indexes such as [0, 2], not booleans; a non-integer entry throws and
   * counts as inactive.
   */
  private static boolean isActive(JSONObject p, int slot) {
    try {
      JSONArray active = scheduleArray(p, "active");
      if (active == null) return false;
      for (int i = 0; i < active.length(); i++) {
        if (active.getInt(i) == slot) return true;
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  private static String slotName(JSONObject p, int slot) {
    try {
      JSONArray names = scheduleArray(p, "names");
      if (names != null && slot < names.length()) {
        String n = names.getString(slot);
        if (n != null && n.length() > 0) return n;
      }
    } catch (Exception ignored) {}
    return DEFAULT_NAMES[slot];
  }

  /**
   * Parses "H:MM" text, so " 7:05" gives 425, "08:30:00" gives 510 and "25:00" gives -1; -1 marks
   * a time that is absent or invalid.
   */
  private static int timeMinutes(JSONArray timeArr, int slot) {
    try {
      if (timeArr == null || slot >= timeArr.length()) return -1;
      String t = timeArr.getString(slot);
      if (t == null) return -1;
      String[] parts = t.split(":");
      if (parts.length < 2) return -1;
      int h = Integer.parseInt(parts[0].trim());
      int m = Integer.parseInt(parts[1].trim());
      if (h < 0 || h > 23 || m < 0 || m > 59) return -1;
      return h * 60 + m;
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * The record counts only for the date it names, so yesterday's flags don't suppress today's
   * reminders.
   */
  private static JSONObject dayState(JSONObject p, String today) {
    try {
      JSONObject ds = p.getJSONObject("dayState");
      if (ds == null) return null;
      String date = ds.getString("date");
      if (!today.equals(date)) return null;
      return ds;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * A missing key, a short array or a non-boolean entry reads as false.
   */
  private static boolean boolAt(JSONObject ds, String key, int slot) {
    try {
      JSONArray arr = ds.getJSONArray(key);
      if (arr == null || slot >= arr.length()) return false;
      return arr.getBoolean(slot);
    } catch (Exception e) {
      return false;
    }
  }

  private static boolean isMarked(JSONObject p, String today, int slot) {
    JSONObject ds = dayState(p, today);
    if (ds == null) return false;
    return boolAt(ds, "marked", slot);
  }

  /**
   * Returns true if either today's holiday flag for this slot or a holidays entry whose range
   * covers today lists this slot.
   */
  private static boolean isHoliday(JSONObject p, String today, int slot) {
    // a holiday entry may cover this slot today even without a dayState record
    JSONObject ds = dayState(p, today);
    if (ds != null && boolAt(ds, "holiday", slot)) return true;
    try {
      JSONArray holidays = p.getJSONArray("holidays");
      if (holidays == null) return false;
      for (int i = 0; i < holidays.length(); i++) {
        // A malformed entry throws and ends the scan with false, so later entries are not checked.
        JSONObject h = holidays.getJSONObject(i);
        String start = h.getString("start");
        String end = h.getString("end");
        if (start == null || end == null) continue;
        // The range includes both ends; comparing strings follows date order because both sides
        // are zero-padded year-month-day text.
        if (today.compareTo(start) >= 0 && today.compareTo(end) <= 0) {
          JSONArray hslots = h.getJSONArray("slots");
          if (hslots != null) {
            for (int k = 0; k < hslots.length(); k++) {
              if (hslots.getInt(k) == slot) return true;
            }
          }
        }
      }
    } catch (Exception ignored) {}
    return false;
  }
}
