/*
 * Renders the home-screen attendance summary widget from a JSON payload stored in shared
 * preferences, and keeps it current with refresh alarms. refreshAll looks up the placed widget
 * ids, pushes one RemoteViews from buildViews to each of them, and then calls
 * scheduleWidgetAlarms. buildViews parses the three slot windows and asks WidgetLogic which slot
 * is current and whether that slot's date is yesterday. It then finds that date's cached day
 * record and shows a holiday, empty or count-grid state. Alarms are refresh broadcasts to
 * WidgetRefreshReceiver, which calls refreshAll again, so each refresh sets up the next one. Every
 * method catches its own exceptions, so a failure leaves the widget stale instead of throwing.
 */
package com.rentevik.register;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds & updates the combined "اس وقت کا خلاصہ" widget from the stored summary payload
 * ({@code reminder_schedule} -> "payload" SharedPreferences), and schedules alarms so the
 * slot label / numbers / open-close state stay current without the app being open.
 *   header  — slot label · Urdu date
 *   body    — total, present, absent and leave counts (or a holiday / empty state)
 *   footer  — attendance button and plain open button, both launching MainActivity
 * The attendance button is a plain Activity PendingIntent into MainActivity; it does not
 * trigger any scan itself.
 */
public class WidgetHelper {

    /**
     * Preference file and key of the JSON payload string; an absent or empty value makes
     * loadPayload return null, and the widget then shows only its empty state with today's date.
     */
    public static final String PREFS = "reminder_schedule";
    public static final String KEY_PAYLOAD = "payload";

    // Intent actions.
    public static final String ACTION_WIDGET_REFRESH = "com.rentevik.register.WIDGET_REFRESH";
    /**
     * The launched activity can tell the two buttons apart only by these actions, because both
     * intents target the same activity; the refresh action is set on every alarm intent so
     * cancelWidgetAlarms can match them.
     */
    public static final String ACTION_WIDGET_OPEN    = "com.rentevik.register.WIDGET_OPEN";
    public static final String ACTION_WIDGET_ATTEND  = "com.rentevik.register.WIDGET_ATTEND";

    // Request codes for the two button PendingIntents.
    public static final int RC_OPEN   = 2001;
    /**
     * Separate request codes keep the two activity PendingIntents distinct, so updating one with
     * FLAG_UPDATE_CURRENT never overwrites the other.
     */
    public static final int RC_ATTEND = 2002;

    /**
     * Static-only helper; it is never instantiated.
     */
    private WidgetHelper() {}

    /**
     * Resolves resources by name at run time instead of through generated constants; returns 0 for
     * an unknown name or a failed lookup, and every caller treats 0 as "skip this view".
     */
    private static int resId(Context ctx, String name, String type) {
        try { return ctx.getResources().getIdentifier(name, type, ctx.getPackageName()); }
        catch (Exception e) { return 0; }
    }

    // Rebuilds the views and updates every placed widget; cancels the widget alarms when
    // no widget is placed, otherwise reschedules them.
    public static void refreshAll(Context ctx) {
        if (ctx == null) return;
        try {
            // The application context is used for the widget manager, the component, the views and
            // the alarms, whatever context the caller passed.
            Context app = ctx.getApplicationContext();
            AppWidgetManager awm = AppWidgetManager.getInstance(app);
            ComponentName cn = new ComponentName(app, CombinedWidgetProvider.class);
            int[] ids;
            // A failed id lookup is treated as no widgets placed.
            try { ids = awm.getAppWidgetIds(cn); } catch (Exception e) { ids = new int[0]; }
            // With no widget placed, nothing is rebuilt and every alarm is cancelled, so removing
            // the last widget ends the refresh chain.
            if (ids == null || ids.length == 0) { cancelWidgetAlarms(app); return; }
            // One RemoteViews serves every placed instance because nothing in it depends on the
            // widget id; a null build skips the updates but still reschedules the alarms.
            RemoteViews rv = buildViews(app);
            if (rv != null) {
                for (int id : ids) { try { awm.updateAppWidget(id, rv); } catch (Exception e) {} }
            }
            // Rescheduling here keeps the chain going: each alarm-driven refresh lands back in
            // this method and arms the next boundaries.
            scheduleWidgetAlarms(app);
        } catch (Exception e) { /* widget must never crash the app */ }
    }

    // Builds the RemoteViews for the combined widget.
    public static RemoteViews buildViews(Context ctx) {
        // Any exception yields null, which refreshAll treats as "leave the current widget content
        // alone".
        try {
            int layout = resId(ctx, "widget_combined", "layout");
            if (layout == 0) return null;
            RemoteViews rv = new RemoteViews(ctx.getPackageName(), layout);

            // Both buttons are wired on every refresh; they only open the activity.
            setButtonIntents(ctx, rv);

            // Without a payload there is no schedule to choose a slot from, so only the default
            // title, today's date and a prompt are shown.
            JSONObject payload = loadPayload(ctx);
            if (payload == null) {
                setTitle(ctx, rv, "اس وقت کا خلاصہ");
                Calendar now = Calendar.getInstance();
                // Calendar.MONTH is zero-based, which matches the month0 parameter of
                // formatDateUrdu.
                setDate(ctx, rv, WidgetLogic.formatDateUrdu(now.get(Calendar.DAY_OF_MONTH),
                        now.get(Calendar.MONTH), now.get(Calendar.YEAR)));
                showEmpty(ctx, rv, "ایپ کھولیں تاکہ وجٹ تازہ ہو");
                return rv;
            }

            // Current slot.
            JSONObject sch = payload.optJSONObject("schedule");
            // Never empty: cleanActive falls back to all three slots, so names[slot] and end[slot]
            // below are always in range.
            int[] active = parseActive(sch);
            int[] start = new int[3];
            int[] end = new int[3];
            String[] names = new String[] { "صبح", "دوپہر", "شام" };
            if (sch != null) {
                JSONArray st = sch.optJSONArray("start"), en = sch.optJSONArray("end"),
                          nm = sch.optJSONArray("names");
                for (int i = 0; i < 3; i++) {
                    // A missing, malformed or out-of-range "HH:MM" falls back to that slot's
                    // default; for example, "25:00" for slot 0 yields 420 (07:00).
                    start[i] = WidgetLogic.timeMinutes(st == null ? null : st.optString(i, null), WidgetLogic.DEF_START_MIN[i]);
                    end[i]   = WidgetLogic.timeMinutes(en == null ? null : en.optString(i, null), WidgetLogic.DEF_END_MIN[i]);
                    String n = nm == null ? "" : nm.optString(i, "");
                    if (n != null && n.length() > 0) names[i] = n;
                }
            }
            Calendar now = Calendar.getInstance();
            int nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            // Example with the default windows and all slots active: at 14:05 (845), slot 1
            // (780–1020) contains it, giving {1,0}; at 05:00 (300) no slot has started, so slot 2
            // is taken from yesterday, giving {2,1}.
            int[] sel = WidgetLogic.selectSlot(active, start, end, nowMin);
            int slot = sel[0];
            boolean prevDay = sel[1] == 1;

            // Cloning keeps `now` at the current time for isClosed; sDate alone moves back a day
            // and drives the lookup key, the shown date and the closure base.
            Calendar sDate = (Calendar) now.clone();
            if (prevDay) sDate.add(Calendar.DAY_OF_MONTH, -1);
            // Produces zero-padded yyyy-MM-dd, which must match each day record's "date" string
            // exactly or the day counts as missing.
            String slotDateStr = fmtDate(sDate);

            JSONObject day = findDay(payload, slotDateStr);
            boolean isHoliday = day != null && day.optBoolean("holiday", false);

            setTitle(ctx, rv, WidgetLogic.title(names[slot], "")); // e.g. "اس وقت کا خلاصہ — صبح"
            setDate(ctx, rv, WidgetLogic.formatDateUrdu(sDate.get(Calendar.DAY_OF_MONTH),
                    sDate.get(Calendar.MONTH), sDate.get(Calendar.YEAR)));

            // A holiday record overrides any counts stored for that day.
            if (isHoliday) { showHoliday(ctx, rv); return rv; }

            // Use the cached slot breakdown for this slot's date when there is one; without a
            // day record, every student of the fallback total counts as not yet marked.
            int tot = 0, present = 0, leave = 0, absent = 0, unmarked = 0;
            // Counts come from the record's slot entry at index `slot`; when the entry is absent
            // or its "tot" is not positive, only the total is replaced by a value found on another
            // cached day.
            if (day != null) {
                JSONArray slots = day.optJSONArray("slots");
                if (slots != null && slot < slots.length()) {
                    JSONObject s = slots.optJSONObject(slot);
                    if (s != null) {
                        tot = s.optInt("tot", 0);
                        present = s.optInt("cp", 0); leave = s.optInt("lv", 0); absent = s.optInt("ab3", 0); unmarked = s.optInt("u0", 0);
                    }
                }
                if (tot <= 0) tot = fallbackTot(payload, slot);
            } else {
                // Without a record for this date, the fallback total is shown entirely as not yet
                // marked.
                unmarked = fallbackTot(payload, slot);
                tot = unmarked;
            }

            // A zero total, which also covers no cached day having a total for this slot, shows
            // the no-students message instead of an all-zero grid.
            if (tot <= 0) { showEmpty(ctx, rv, "کوئی طالب علم درج نہیں"); return rv; }

            // Midnight of the slot's own date, so for a yesterday slot with end 1200 the closure
            // instant is 20:00 yesterday, which has already passed.
            Calendar dayStart = (Calendar) sDate.clone();
            dayStart.set(Calendar.HOUR_OF_DAY, 0); dayStart.set(Calendar.MINUTE, 0);
            dayStart.set(Calendar.SECOND, 0);      dayStart.set(Calendar.MILLISECOND, 0);
            boolean closed = WidgetLogic.isClosed(true, dayStart.getTimeInMillis(), end[slot],
                    now.getTimeInMillis());

            // Example: present 10, leave 2, absent 3, unmarked 5 gives [10, 8, 2, 0] once closed
            // and [10, 3, 2, 5] while open.
            showGrid(ctx, rv, tot, WidgetLogic.computeCounts(present, leave, absent, unmarked, closed));
            return rv;
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- scheduling
    // Alarms at each active slot's boundaries: slot start (slot becomes current),
    // slot end + 1 minute (slot becomes closed), and 00:00:30 next day (midnight rollover).
    // Request codes: 10+slot for starts, 13+slot for ends, 16 for midnight.
    public static void scheduleWidgetAlarms(Context ctx) {
        try {
            // Clearing first removes the start and close alarms of slots that are no longer
            // active, because the loop below only rewrites codes of active slots.
            cancelWidgetAlarms(ctx);
            JSONObject p = loadPayload(ctx);
            // Without a payload only the cancel takes effect, so no midnight alarm is set either.
            if (p == null) return;
            JSONObject sch = p.optJSONObject("schedule");
            int[] active = parseActive(sch);
            int[] start = new int[3];
            int[] end = new int[3];
            if (sch != null) {
                JSONArray st = sch.optJSONArray("start"), en = sch.optJSONArray("end");
                for (int i = 0; i < 3; i++) {
                    start[i] = WidgetLogic.timeMinutes(st == null ? null : st.optString(i, null), WidgetLogic.DEF_START_MIN[i]);
                    end[i]   = WidgetLogic.timeMinutes(en == null ? null : en.optString(i, null), WidgetLogic.DEF_END_MIN[i]);
                }
            }
            long now = System.currentTimeMillis();
            Calendar today = Calendar.getInstance();

            for (int s : active) {
                // Slot becomes selected at its start time.
                long startAt = dayMillis(today, start[s]);
                // Boundaries already passed today are skipped; the midnight refresh arms the next
                // day's boundaries.
                if (startAt > now) scheduleOneWidget(ctx, 10 + s, startAt);
                // Slot becomes closed one minute after its end time.
                long closeAt = dayMillis(today, end[s]) + 60000L;
                // Example: end 690 gives 11:30:00 plus 60000 ms, that is 11:31, when isClosed's
                // strict comparison has already turned true.
                if (closeAt > now) scheduleOneWidget(ctx, 13 + s, closeAt);
            }
            // Midnight rollover refresh.
            Calendar tomorrow = (Calendar) today.clone();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            tomorrow.set(Calendar.HOUR_OF_DAY, 0); tomorrow.set(Calendar.MINUTE, 0);
            tomorrow.set(Calendar.SECOND, 30);     tomorrow.set(Calendar.MILLISECOND, 0);
            // Set 30 seconds after midnight, so the refresh reads the new day's date and re-arms
            // that day's slot alarms through refreshAll.
            scheduleOneWidget(ctx, 16, tomorrow.getTimeInMillis());
        } catch (Exception e) { /* best-effort */ }
    }

    public static void cancelWidgetAlarms(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // The range 10–16 covers 10+slot and 13+slot for slots 0–2 plus the midnight code 16;
            // FLAG_NO_CREATE returns null for codes that were never scheduled, so only existing
            // ones are cancelled.
            for (int rc = 10; rc <= 16; rc++) {
                Intent i = new Intent(ctx, WidgetRefreshReceiver.class);
                i.setAction(ACTION_WIDGET_REFRESH);
                PendingIntent pi = PendingIntent.getBroadcast(ctx, rc, i,
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (pi != null) { am.cancel(pi); pi.cancel(); }
            }
        } catch (Exception e) { }
    }

    private static void scheduleOneWidget(Context ctx, int rc, long at) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(ctx, WidgetRefreshReceiver.class);
            i.setAction(ACTION_WIDGET_REFRESH);
            // Same component, action and request code as a pending alarm, so with
            // FLAG_UPDATE_CURRENT a new alarm under a code replaces the old one instead of adding
            // a second.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, rc, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Falls back to inexact alarms when exact alarms are not permitted.
            boolean exactOk = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 exact alarms need permission; a check that throws is treated as not
                // permitted.
                try { exactOk = am.canScheduleExactAlarms(); } catch (Exception e) { exactOk = false; }
            }
            if (exactOk) {
                // The allow-while-idle variants (API 23+) can fire while the device is in Doze;
                // RTC_WAKEUP uses wall-clock time, matching the Calendar-built timestamps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                else
                    am.setExact(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                else
                    am.set(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Exception e) { /* best-effort */ }
    }

    // ---------------------------------------------------------------- payload/data helpers
    private static JSONObject loadPayload(Context ctx) {
        try {
            String s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PAYLOAD, null);
            return (s == null || s.length() == 0) ? null : new JSONObject(s);
        } catch (Exception e) { return null; }
    }

    private static int[] parseActive(JSONObject sch) {
        int[] parsed = null;
        try {
            if (sch != null) {
                JSONArray a = sch.optJSONArray("active");
                if (a != null) {
                    parsed = new int[a.length()];
                    // Non-integer entries become -1, which cleanActive drops; for example,
                    // [2,"x",0,2] becomes [2,-1,0,2] and then {0,2}.
                    for (int i = 0; i < a.length(); i++) parsed[i] = a.optInt(i, -1);
                }
            }
        } catch (Exception e) { }
        return WidgetLogic.cleanActive(parsed);
    }

    /**
     * Returns the first day record whose "date" equals the key exactly, or null when the "widget"
     * object or its "days" array is missing.
     */
    private static JSONObject findDay(JSONObject payload, String date) {
        try {
            JSONObject w = payload.optJSONObject("widget");
            if (w == null) return null;
            JSONArray days = w.optJSONArray("days");
            if (days == null) return null;
            for (int i = 0; i < days.length(); i++) {
                JSONObject d = days.optJSONObject(i);
                if (d == null) continue;
                if (date.equals(d.optString("date", ""))) return d;
            }
        } catch (Exception e) { }
        return null;
    }

    // First positive total stored for the slot on any cached day.
    private static int fallbackTot(JSONObject payload, int slot) {
        try {
            JSONObject w = payload.optJSONObject("widget");
            if (w == null) return 0;
            JSONArray days = w.optJSONArray("days");
            if (days == null) return 0;
            // Days are scanned in stored order, so the earliest record with a positive total wins;
            // 0 means none has one.
            for (int i = 0; i < days.length(); i++) {
                JSONObject d = days.optJSONObject(i);
                if (d == null) continue;
                JSONArray slots = d.optJSONArray("slots");
                if (slots != null && slot < slots.length()) {
                    JSONObject s = slots.optJSONObject(slot);
                    if (s != null) { int t = s.optInt("tot", 0); if (t > 0) return t; }
                }
            }
        } catch (Exception e) { }
        return 0;
    }

    private static String fmtDate(Calendar c) {
        // The month is shifted from zero-based, and single digits are padded, so month index 2 and
        // day 5 give "-03-05".
        int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
        return y + "-" + (m < 10 ? "0" : "") + m + "-" + (d < 10 ? "0" : "") + d;
    }

    // Epoch millis of the given day's local time at minute-of-day `min`.
    private static long dayMillis(Calendar today, int min) {
        // Cloning leaves the caller's Calendar untouched; for example, min 690 sets 11:30:00.000
        // on that day.
        Calendar c = (Calendar) today.clone();
        c.set(Calendar.HOUR_OF_DAY, min / 60);
        c.set(Calendar.MINUTE, min % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    // ---------------------------------------------------------------- view state helpers
    private static void setText(Context ctx, RemoteViews rv, String idName, String text) {
        try {
            int id = resId(ctx, idName, "id");
            // Ids missing from the layout are skipped silently, like every other view helper here.
            if (id != 0) rv.setTextViewText(id, text);
        } catch (Exception e) { }
    }

    private static void setVis(Context ctx, RemoteViews rv, String idName, int vis) {
        try {
            int id = resId(ctx, idName, "id");
            if (id != 0) rv.setViewVisibility(id, vis);
        } catch (Exception e) { }
    }

    private static void setTitle(Context ctx, RemoteViews rv, String s) { setText(ctx, rv, "widget_title", s); }
    private static void setDate(Context ctx, RemoteViews rv, String s)  { setText(ctx, rv, "widget_date", s); }

    private static void showHoliday(Context ctx, RemoteViews rv) {
        // The layout carries the grid, holiday and empty containers together, so each state helper
        // sets all three visibilities to leave exactly one shown.
        setVis(ctx, rv, "widget_summary_grid", View.GONE);
        setVis(ctx, rv, "widget_summary_holiday", View.VISIBLE);
        setVis(ctx, rv, "widget_summary_empty", View.GONE);
    }

    private static void showEmpty(Context ctx, RemoteViews rv, String text) {
        setVis(ctx, rv, "widget_summary_grid", View.GONE);
        setVis(ctx, rv, "widget_summary_holiday", View.GONE);
        setVis(ctx, rv, "widget_summary_empty", View.VISIBLE);
        setText(ctx, rv, "widget_summary_empty", text);
    }

    // counts = [present, absent, leave, todo].
    private static void showGrid(Context ctx, RemoteViews rv, int tot, int[] counts) {
        setVis(ctx, rv, "widget_summary_grid", View.VISIBLE);
        setVis(ctx, rv, "widget_summary_holiday", View.GONE);
        setVis(ctx, rv, "widget_summary_empty", View.GONE);
        // Counts are read by index: absent sits at 1 and leave at 2, unlike the parameter order of
        // computeCounts.
        setText(ctx, rv, "tile_total_count",   String.valueOf(tot));
        setText(ctx, rv, "tile_present_count", String.valueOf(counts[0]));
        setText(ctx, rv, "tile_absent_count",  String.valueOf(counts[1]));
        setText(ctx, rv, "tile_leave_count",   String.valueOf(counts[2]));
    }

    private static void setButtonIntents(Context ctx, RemoteViews rv) {
        // A) plain open — no extras.
        try {
            Intent open = new Intent();
            open.setClassName(ctx.getPackageName(), "com.rentevik.register.MainActivity");
            open.setAction(ACTION_WIDGET_OPEN);
            // NEW_TASK is needed to start an activity from outside one; with CLEAR_TOP and
            // SINGLE_TOP, an instance already on top of the task receives the intent instead of a
            // new one being created.
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent poi = PendingIntent.getActivity(ctx, RC_OPEN, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            int bOpen = resId(ctx, "widget_btn_open", "id");
            if (bOpen != 0) rv.setOnClickPendingIntent(bOpen, poi);
        } catch (Exception e) { }

        // B) attendance — same Activity PendingIntent pattern in a fresh task; MainActivity
        //    recognises it by its action.
        try {
            Intent att = new Intent();
            att.setClassName(ctx.getPackageName(), "com.rentevik.register.MainActivity");
            att.setAction(ACTION_WIDGET_ATTEND);
            // NEW_TASK with CLEAR_TASK clears the existing task before the activity starts, so the
            // attendance button always starts the activity in a fresh task.
            att.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent poi = PendingIntent.getActivity(ctx, RC_ATTEND, att,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            int bAttend = resId(ctx, "widget_btn_attend", "id");
            if (bAttend != 0) rv.setOnClickPendingIntent(bAttend, poi);
        } catch (Exception e) { }
    }
}
