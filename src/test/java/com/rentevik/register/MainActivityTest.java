/*
 * Drives MainActivity under Robolectric through the AndroidBridge object it registers on its
 * WebView. The tests call bridge methods directly and check the resulting alarms, permission
 * requests, saved preferences, started intents and toasts. Each test pins local time to noon and
 * restores the zone afterwards, so the reminder times in the two payloads resolve the same way at
 * any hour. File saving and the file chooser are checked across the activity-result round trip,
 * with receiveResult delivering the picker's answer.
 */
package com.rentevik.register;

import static com.rentevik.register.Fixtures.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // At a pinned local 12:00: slot 0 is inactive, slot 1 is ahead, slot 2 is a holiday today.
    private String payloadA;
    // Slot 0 has only its before-end reminder ahead, slot 1 is marked, slot 2 falls in a range.
    private String payloadB;

    @Before
    public void pinNoon() {
        Fixtures.pinLocalTime(12 * 60);
        // Read after pinning, so today is the date in the pinned zone, which is the date the app
        // sees.
        String today = Fixtures.date(0);
        // Trace at 12:00: slot 0 is left out of active. Slot 1 (13:00-15:00) gets reminder 0 at
        // 13:15, fifteen minutes after start, and reminder 1 at 14:45, fifteen minutes before end.
        // Slot 2 is flagged holiday in today's dayState, so it gets none.
        payloadA = json("{'schedule':{'active':[1,2],'start':['12:30','13:00','17:00'],"
            + "'end':['14:00','15:00','20:00'],'names':['a','b','c']},"
            + "'dayState':{'date':'" + today + "','marked':[false,false,false],'holiday':[false,false,true]},"
            + "'holidays':[]}");
        // Trace at 12:00: slot 0 (10:00-12:30) would remind at 10:15, already past, and at 12:15,
        // still ahead. Slot 1 is marked, and slot 2 is covered by the holiday range from yesterday
        // to today that lists it. Only "12:15 0/1" survives.
        payloadB = json("{'schedule':{'active':[0,1,2],'start':['10:00','13:00','17:00'],"
            + "'end':['12:30','15:00','20:00']},"
            + "'dayState':{'date':'" + today + "','marked':[false,true,false],'holiday':[false,false,false]},"
            + "'holidays':[{'start':'" + Fixtures.date(-1) + "','end':'" + today + "','slots':[2]}]}");
    }

    @After
    public void restore() {
        Fixtures.restoreTimeZone();
    }

    private static MainActivity start() {
        // setup runs create, start, postCreate, resume and visible, so the page load and the
        // bridge registration have both happened.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MainActivity.Bridge bridge(MainActivity a) {
        return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("AndroidBridge");
    }

    @Test
    public void startLoadsThePageAndReArmsStoredReminders() {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the payload is stored before the activity is created.
        app.getSharedPreferences(AlarmHelper.PREFS, Context.MODE_PRIVATE).edit()
            .putString(AlarmHelper.KEY_PAYLOAD, payloadA).commit();

        MainActivity a = start();

        assertEquals("file:///android_asset/index.html", shadowOf(a.web).getLastLoadedUrl());
        assertNotNull(bridge(a));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("rentevik_reminders_v2"));
        // Nothing called the bridge, so these alarms can only come from the stored payload being
        // re-armed at start.
        assertEquals(Arrays.asList("13:15 1/0", "14:45 1/1"), Fixtures.reminders());
    }

    @Test
    public void widgetAttendOpensThePageAtTodaysAttendance() {
        Intent attend = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .setAction(WidgetHelper.ACTION_WIDGET_ATTEND);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, attend).setup().get();
        // The widget's attend action reaches the page as the #attend fragment of the loaded URL.
        assertEquals("file:///android_asset/index.html#attend", shadowOf(a.web).getLastLoadedUrl());
    }

    @Test
    public void scheduleRemindersSetsOnlyTheRemindersStillAheadAndAsksOnce() {
        MainActivity a = start();
        bridge(a).scheduleReminders(payloadA);
        assertEquals(Arrays.asList("13:15 1/0", "14:45 1/1"), Fixtures.reminders());
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] { AlarmHelper.PERM_POST_NOTIFICATIONS }, asked.requestedPermissions);

        // A second identical call leaves the same two alarms, so rescheduling replaces alarms
        // rather than adding to them.
        bridge(a).scheduleReminders(payloadA);
        assertEquals(Arrays.asList("13:15 1/0", "14:45 1/1"), Fixtures.reminders());

        // A fresh activity scheduling payloadB drops payloadA's alarms. It also records no
        // permission request of its own, so the prompt is not repeated.
        MainActivity again = start();
        bridge(again).scheduleReminders(payloadB);
        assertEquals(Collections.singletonList("12:15 0/1"), Fixtures.reminders());
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void cancelRemindersDropsAlarmsAndPayload() {
        MainActivity a = start();
        bridge(a).scheduleReminders(payloadA);
        // Cancelling after scheduling must clear both the alarms and the stored payload; otherwise
        // a later start would re-arm them.
        bridge(a).cancelReminders();
        assertTrue(Fixtures.reminders().isEmpty());
        assertNull(a.getSharedPreferences(AlarmHelper.PREFS, Context.MODE_PRIVATE)
            .getString(AlarmHelper.KEY_PAYLOAD, null));
    }

    @Test
    public void notificationsEnabledFollowsThePermission() {
        MainActivity a = start();
        assertFalse(bridge(a).notificationsEnabled());
        // Granting afterwards flips the answer without a restart, so the permission is read on
        // each call.
        shadowOf(a.getApplication()).grantPermissions(AlarmHelper.PERM_POST_NOTIFICATIONS);
        assertTrue(bridge(a).notificationsEnabled());
    }

    @Test
    public void fileSaveWritesTheJoinedChunks() {
        MainActivity a = start();
        // Non-ASCII characters make the round trip cover multi-byte UTF-8, not just ASCII.
        byte[] data = "{\"name\":\"\u0639\u0644\u06cc\"}".getBytes(StandardCharsets.UTF_8);
        String b64 = Base64.encodeToString(data, Base64.NO_WRAP);
        bridge(a).beginFile("backup.json", "application/json");
        // Splitting at 5 cuts across a 4-character base64 group, so the bridge must join the
        // chunks as text before decoding; decoding each piece alone would not give back data.
        bridge(a).fileChunk(b64.substring(0, 5));
        bridge(a).fileChunk(b64.substring(5));
        bridge(a).finishFile();

        // finishFile only asks for a target document; nothing is written until the picker result
        // arrives.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(45, asked.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertEquals("application/json", asked.intent.getType());
        assertEquals("backup.json", asked.intent.getStringExtra(Intent.EXTRA_TITLE));

        Uri target = Uri.parse("content://docs/backup.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow resolver routes writes for target into written, so the assertion sees exactly
        // the bytes the activity wrote.
        shadowOf(a.getContentResolver()).registerOutputStream(target, written);
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(target));
        assertArrayEquals(data, written.toByteArray());
        assertEquals("\u0641\u0627\u0626\u0644 \u0645\u062D\u0641\u0648\u0638 \u06C1\u0648 \u06AF\u0626\u06CC",
            ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserAnswersThePageOnce() {
        // Must run before start so that the activity's chooser-result parsing finds a provider.
        installWebViewProvider();
        MainActivity a = start();
        WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);

        // Returning true tells the WebView that the activity has taken over the chooser and will
        // answer the callback itself.
        assertTrue(chrome.onShowFileChooser(a.web, page, new Params(pick)));
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(44, asked.requestCode);
        Uri chosen = Uri.parse("content://docs/backup.json");
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        // The duplicate result is ignored: the callback is answered once and then dropped.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[] { chosen }, answers.get(0));

        chrome.onShowFileChooser(a.web, page, new Params(pick));
        // A cancel must still answer the page, with null; otherwise the WebView's chooser request
        // would stay open.
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void messagesAndShareStartTheirIntents() {
        MainActivity a = start();
        // The ampersand and question mark would break the URL query unless encoded;
        // getQueryParameter below proves they decode back to the same text.
        String text = "\u0639\u0644\u06cc & co?";
        bridge(a).openWhatsApp("923001234567", text);
        Intent wa = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        assertEquals("https://wa.me/923001234567?text=" + Uri.encode(text), wa.getDataString());
        assertEquals(text, wa.getData().getQueryParameter("text"));

        bridge(a).sendSms("03001234567", text);
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The message text travels in the sms_body extra, not in the smsto: URI.
        assertEquals("smsto:03001234567", sms.getDataString());
        assertEquals(text, sms.getStringExtra("sms_body"));

        bridge(a).shareText(text);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // shareText wraps the SEND intent in a chooser, so the shared text is read from
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backGoesBackInThePageThenFinishes() {
        MainActivity a = start();
        WebView web = a.web;
        shadowOf(web).setCanGoBack(true);
        // While the page has history, back only calls goBack and the activity stays open.
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web).setCanGoBack(false);
        // With no page history, back falls through to finishing the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * parseResult asks the device's WebView provider, which Robolectric lacks: this stand-in hands
     * back the chosen Uri, or null on cancel.
     */
    private static void installWebViewProvider() {
        ClassLoader cl = WebViewFactory.class.getClassLoader();
        // The handler ignores which Statics method is called and answers like
        // parseFileChooserResult(resultCode, data). It returns the data Uri in a one-element array
        // on RESULT_OK with a non-null intent, and null otherwise.
        Object statics = Proxy.newProxyInstance(cl, new Class<?>[] { WebViewFactoryProvider.Statics.class },
            (p, m, args) -> (int) args[0] == Activity.RESULT_OK && args[1] != null
                ? new Uri[] { ((Intent) args[1]).getData() } : null);
        // Every provider method answers with the same statics object, whatever it is asked.
        Object provider = Proxy.newProxyInstance(cl, new Class<?>[] { WebViewFactoryProvider.class },
            (p, m, args) -> statics);
        // Setting the private static field makes WebViewFactory hand out this provider instead of
        // loading one.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
    }

    /** The WebView's chooser parameters, as the platform hands them to onShowFileChooser. */
    private static class Params extends WebChromeClient.FileChooserParams {
        private final Intent intent;
        Params(Intent intent) { this.intent = intent; }
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[0]; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return intent; }
    }
}
