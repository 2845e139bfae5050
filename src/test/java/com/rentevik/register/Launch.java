/*
 * Runs the app once end to end inside Robolectric and prints its observable effects, checking
 * nothing with assertions. It places one combined widget, starts MainActivity through resume, and
 * optionally hands the file named by the payload system property to the bridge's
 * scheduleReminders. It then prints the loaded page URL, every scheduled alarm in trigger order,
 * and which summary state the widget is showing.
 */
package com.rentevik.register;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start, run only by `mvn -q test -Dtest=Launch [-Dpayload=FILE]`: under Robolectric it does
 * the device's part (places one widget, starts MainActivity, and hands the payload file to the
 * page's AndroidBridge, since Robolectric's WebView runs no JavaScript), then prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget is placed before the activity starts, so the view read at the end reflects
        // whatever the app drew after start and after the payload.
        int widgetId = widgets.createWidgets(CombinedWidgetProvider.class, R.layout.widget_combined, 1)[0];

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        WebView web = activity.findViewById(R.id.webview);
        String payload = System.getProperty("payload");
        // A missing or empty property skips the bridge call, which leaves only what the activity
        // armed on its own at start.
        if (payload != null && !payload.isEmpty()) {
            MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("AndroidBridge");
            // The whole file is decoded as UTF-8 and passed as one string.
            bridge.scheduleReminders(new String(Files.readAllBytes(Paths.get(payload)), StandardCharsets.UTF_8));
        }

        System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarms are copied into a new list so they can be sorted; the list holds alarms of
        // every action, not only reminders.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>(shadowOf(am).getScheduledAlarms());
        Collections.sort(alarms);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Intent i = Fixtures.intentOf(alarm);
            // Times print in the JVM's default zone, which this run never pins, so they show the
            // machine's local clock.
            String line = "alarm: " + fmt.format(new Date(alarm.triggerAtTime)) + " " + i.getAction();
            if (AlarmHelper.ACTION_REMIND.equals(i.getAction())) {
                line += " slot " + i.getIntExtra("slot", -1) + " reminder " + i.getIntExtra("reminder", -1);
            }
            System.out.println(line);
        }

        View widget = widgets.getViewFor(widgetId);
        System.out.println("widget title: " + text(widget, R.id.widget_title));
        System.out.println("widget date: " + text(widget, R.id.widget_date));
        // The three summary views are checked in the order grid, holiday, empty; the first visible
        // one decides the printed line.
        if (widget.findViewById(R.id.widget_summary_grid).getVisibility() == View.VISIBLE) {
            System.out.println("widget counts: total " + text(widget, R.id.tile_total_count)
                + ", present " + text(widget, R.id.tile_present_count)
                + ", absent " + text(widget, R.id.tile_absent_count)
                + ", leave " + text(widget, R.id.tile_leave_count));
        } else if (widget.findViewById(R.id.widget_summary_holiday).getVisibility() == View.VISIBLE) {
            System.out.println("widget holiday: " + text(widget, R.id.widget_summary_holiday));
        } else {
            System.out.println("widget empty: " + text(widget, R.id.widget_summary_empty));
        }
    }

    /**
     * Assumes the id names a TextView inside root.
     */
    private static CharSequence text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText();
    }
}
