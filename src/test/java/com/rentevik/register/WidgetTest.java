/*
 * Exercises CombinedWidgetProvider and its refresh alarms under Robolectric, with local time
 * pinned to noon. Each test stores a payload with AlarmHelper.saveSchedule, places or updates a
 * widget, and reads the drawn views back through the shadow AppWidgetManager. Visibility shows
 * which summary state is drawn, and the four tile texts carry the counts. Every redraw reads the
 * stored payload, so a test changes the outcome by saving a new payload and then updating or
 * firing a refresh.
 */
package com.rentevik.register;

import static com.rentevik.register.Fixtures.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Context app;
    private AppWidgetManager awm;
    private ShadowAppWidgetManager widgets;

    @Before
    public void pinNoon() {
        Fixtures.pinLocalTime(12 * 60);
        app = RuntimeEnvironment.getApplication();
        awm = AppWidgetManager.getInstance(app);
        widgets = shadowOf(awm);
    }

    @After
    public void restore() {
        Fixtures.restoreTimeZone();
    }

    /** Slot 0 (named A) from start to end is the only active one; today's record is day. */
    private static String payload(String start, String end, String day) {
        // With only slot 0 active, its start and end alone decide whether the noon widget sees the
        // slot open or closed.
        return json("{'schedule':{'active':[0],'start':['" + start + "','13:00','17:00'],"
            + "'end':['" + end + "','15:00','20:00'],'names':['A','B','C']},"
            + "'widget':{'days':[{'date':'" + Fixtures.date(0) + "'," + day + "}]}}");
    }

    /**
     * The tiles show tot, cp, ab3 and lv as total, present, absent and leave. u0 holds the
     * unmarked students, who are added to absent only once the slot has closed.
     */
    private static final String COUNTED =
        "'holiday':false,'slots':[{'tot':10,'cp':5,'lv':1,'ab3':2,'u0':2}]";

    private int place() {
        // Placing a widget runs the provider's update, so its view can be read without calling
        // update.
        return widgets.createWidgets(CombinedWidgetProvider.class, R.layout.widget_combined, 1)[0];
    }

    private void update(int id) {
        // Calls onUpdate directly, the callback the system uses, to redraw after a new payload is
        // saved.
        widgets.getAppWidgetProviderFor(id).onUpdate(app, awm, new int[] { id });
    }

    private String text(int id, int viewId) {
        return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
    }

    private boolean shown(int id, int viewId) {
        return widgets.getViewFor(id).findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    private List<String> counts(int id) {
        assertTrue(shown(id, R.id.widget_summary_grid));
        return Arrays.asList(text(id, R.id.tile_total_count), text(id, R.id.tile_present_count),
            text(id, R.id.tile_absent_count), text(id, R.id.tile_leave_count));
    }

    @Test
    public void updateShowsTheCurrentSlotsCounts() {
        AlarmHelper.saveSchedule(app, payload("11:00", "13:00", COUNTED));
        int id = place();
        Calendar now = Calendar.getInstance();
        // Compared with WidgetLogic's own title and date output, so the check covers the wiring,
        // not the wording.
        assertEquals(WidgetLogic.title("A", ""), text(id, R.id.widget_title));
        assertEquals(WidgetLogic.formatDateUrdu(now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH),
            now.get(Calendar.YEAR)), text(id, R.id.widget_date));
        // 11:00-13:00 is still open at noon, so the 2 unmarked students are not counted and absent
        // shows ab3 alone.
        assertEquals(Arrays.asList("10", "5", "2", "1"), counts(id));

        // Once the slot has closed, the unmarked count as absent.
        AlarmHelper.saveSchedule(app, payload("08:00", "11:00", COUNTED));
        update(id);
        // 08:00-11:00 has closed by noon, so absent becomes 2 + 2 = 4.
        assertEquals(Arrays.asList("10", "5", "4", "1"), counts(id));
    }

    @Test
    public void updateShowsHolidayAndEmptyStates() {
        int id = place();
        // With no payload saved, the empty view is shown with its own text, distinct from the
        // zero-total text below.
        assertTrue(shown(id, R.id.widget_summary_empty));
        assertEquals("ایپ کھولیں تاکہ وجٹ تازہ ہو", text(id, R.id.widget_summary_empty));

        AlarmHelper.saveSchedule(app, payload("11:00", "13:00", "'holiday':true,'slots':[]"));
        update(id);
        assertTrue(shown(id, R.id.widget_summary_holiday));
        assertFalse(shown(id, R.id.widget_summary_grid));

        AlarmHelper.saveSchedule(app, payload("11:00", "13:00",
            "'holiday':false,'slots':[{'tot':0,'cp':0,'lv':0,'ab3':0,'u0':0}]"));
        update(id);
        assertTrue(shown(id, R.id.widget_summary_empty));
        assertEquals("کوئی طالب علم درج نہیں", text(id, R.id.widget_summary_empty));
    }

    @Test
    public void refreshAlarmsKeepTheWidgetCurrentUntilDisabled() {
        AlarmHelper.saveSchedule(app, payload("11:00", "13:00", COUNTED));
        int id = place();
        List<String> at = new ArrayList<>();
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.US);
        List<ScheduledAlarm> alarms = Fixtures.alarms(WidgetHelper.ACTION_WIDGET_REFRESH);
        // Formatted in the pinned zone, so the times read the same on any machine.
        for (ScheduledAlarm a : alarms) at.add(fmt.format(a.triggerAtTime));
        // The slot closes a minute after its end; the midnight refresh is tomorrow's.
        assertEquals(Arrays.asList("13:01:00", "00:00:30"), at);

        // The close alarm fires WidgetRefreshReceiver, which redraws from the stored payload.
        AlarmHelper.saveSchedule(app, payload("08:00", "11:00", COUNTED));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // alarms is sorted, so index 0 is the 13:01 close alarm, not the midnight one.
        shadowOf(am).fireAlarm(alarms.get(0));
        // Idling delivers the broadcast, so the receiver's redraw lands before the counts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("10", "5", "4", "1"), counts(id));

        // onDisabled runs when the last widget is removed, and it must cancel the refresh alarms
        // so none outlive the widget.
        widgets.getAppWidgetProviderFor(id).onDisabled(app);
        assertTrue(Fixtures.alarms(WidgetHelper.ACTION_WIDGET_REFRESH).isEmpty());
    }

    @Test
    public void buttonsOpenMainActivity() {
        int id = place();
        // performClick fires the view's pending intent, which Robolectric records as an activity
        // started from the application.
        widgets.getViewFor(id).findViewById(R.id.widget_btn_open).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WidgetHelper.ACTION_WIDGET_OPEN, open.getAction());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Each button carries its own action, so both can target MainActivity and still be told
        // apart.
        widgets.getViewFor(id).findViewById(R.id.widget_btn_attend).performClick();
        Intent attend = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WidgetHelper.ACTION_WIDGET_ATTEND, attend.getAction());
        assertEquals(MainActivity.class.getName(), attend.getComponent().getClassName());
    }
}
