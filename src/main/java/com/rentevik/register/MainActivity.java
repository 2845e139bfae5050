/*
 * Shows the app's bundled web page in a WebView and exposes a JavaScript bridge named
 * AndroidBridge that passes reminder scheduling to AlarmHelper and hands downloads, messages and
 * sharing to other apps through intents. File uploads and downloads both go through
 * startActivityForResult: request 44 returns picked files to the page's callback, and request 45
 * writes the bytes assembled by beginFile, fileChunk and finishFile into the document the user
 * chose. Each creation also builds the notification channel, re-arms today's reminders and
 * refreshes widgets.
 */
package com.rentevik.register;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.OutputStream;

public class MainActivity extends Activity {

    WebView web;
    /**
     * Held from onShowFileChooser until the request 44 result answers it, then cleared.
     */
    ValueCallback<Uri[]> fileCallback;
    String pendingName, pendingMime;
    byte[] pendingBytes;
    /**
     * Collects base64 chunks for one download; pendingBytes keeps the decoded result until the
     * request 45 result arrives.
     */
    StringBuilder pendingB64 = new StringBuilder();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        web = findViewById(R.id.webview);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);   // localStorage
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                fileCallback = cb;
                // Returning true means the page waits for this callback; onActivityResult always
                // answers it, and parseResult gives null when the picker was cancelled.
                startActivityForResult(p.createIntent(), 44);
                return true;
            }
        });
        web.addJavascriptInterface(new Bridge(), "AndroidBridge");
        // The widget's attendance button opens the page at today's attendance.
        web.loadUrl("file:///android_asset/index.html"
            + (WidgetHelper.ACTION_WIDGET_ATTEND.equals(getIntent().getAction()) ? "#attend" : ""));

        // Channel first, then re-arm reminders from the stored schedule.
        AlarmHelper.createChannel(this);
        // Runs on every creation, so reminders left unarmed since the last schedule change or
        // restart are rebuilt here.
        AlarmHelper.rescheduleToday(this);
        WidgetHelper.refreshAll(this);
    }

    // ---- activity results: file picker chooser + download save location ----
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 44 && fileCallback != null) {
            fileCallback.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileCallback = null;
        }
        // Only a confirmed pick with a target URI writes; a cancelled picker discards the download
        // without a message.
        if (requestCode == 45 && resultCode == RESULT_OK && data != null) {
            try (OutputStream os = getContentResolver()
                    .openOutputStream(data.getData())) {
                os.write(pendingBytes);
                Toast.makeText(this,
                    "\u0641\u0627\u0626\u0644 \u0645\u062D\u0641\u0648\u0638 \u06C1\u0648 \u06AF\u0626\u06CC",
                    Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this,
                    "\u0641\u0627\u0626\u0644 \u0645\u062D\u0641\u0648\u0638 \u0646\u06C1\u06CC\u06BA \u06C1\u0648 \u0633\u06A9\u06CC",
                    Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page's own history before leaving the activity.
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    /**
     * Each method is called from page JavaScript on a WebView background thread, not the UI
     * thread.
     */
    class Bridge {
        @JavascriptInterface
        public void scheduleReminders(String json) {
            AlarmHelper.scheduleFromJson(MainActivity.this, json);
        }

        @JavascriptInterface
        public void cancelReminders() {
            AlarmHelper.cancelAll(MainActivity.this);
        }

        @JavascriptInterface
        public boolean notificationsEnabled() {
            return AlarmHelper.notificationsEnabled(MainActivity.this);
        }

        // ---- file download from the page, sent in base64 chunks ----
        @JavascriptInterface
        public void beginFile(String name, String mime) {
            // A download is beginFile, then fileChunk any number of times, then finishFile;
            // starting a new one discards any chunks not yet finished.
            pendingName = name;
            pendingMime = mime;
            pendingB64.setLength(0);
        }

        @JavascriptInterface
        public void fileChunk(String b64) {
            pendingB64.append(b64);
        }

        @JavascriptInterface
        public void finishFile() {
            // The chunks are joined before decoding, so a split point need not fall on a
            // four-character base64 group.
            pendingBytes = Base64.decode(pendingB64.toString(), Base64.DEFAULT);
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.setType(pendingMime);
            i.putExtra(Intent.EXTRA_TITLE, pendingName);
            // Only the save location is chosen here; the bytes are written when the request 45
            // result returns.
            startActivityForResult(i, 45);
        }

        // ---- open a WhatsApp chat for one number with the text prefilled ----
        @JavascriptInterface
        public void openWhatsApp(String number, String text) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The text is URL-encoded but the number is inserted as given; if no app can open
                // the link, a short message is shown.
                i.setData(Uri.parse("https://wa.me/" + number + "?text=" + Uri.encode(text)));
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(MainActivity.this,
                    "WhatsApp \u062F\u0633\u062A\u06CC\u0627\u0628 \u0646\u06C1\u06CC\u06BA",
                    Toast.LENGTH_SHORT).show();
            }
        }

        // ---- prefilled SMS ----
        @JavascriptInterface
        public void sendSms(String number, String text) {
            try {
                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setData(Uri.parse("smsto:" + number));
                // The smsto scheme targets messaging apps, and the body goes in the sms_body extra
                // for them to prefill.
                i.putExtra("sms_body", text);
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(MainActivity.this,
                    "SMS \u0627\u06CC\u067E \u062F\u0633\u062A\u06CC\u0627\u0628 \u0646\u06C1\u06CC\u06BA",
                    Toast.LENGTH_SHORT).show();
            }
        }

        // ---- share plain text through the system chooser ----
        @JavascriptInterface
        public void shareText(String text) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, text);
            // The system chooser lets the user pick the receiving app, with fixed text as its
            // title.
            startActivity(Intent.createChooser(i,
                "\u0631\u067E\u0648\u0631\u0679 \u0634\u06CC\u0626\u0631 \u06A9\u0631\u06CC\u06BA"));
        }

    }
}
