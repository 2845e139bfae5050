package com.rentevik.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the widget's alarms (slot start / slot closed / midnight) and plain refresh
 * broadcasts; all of them simply recompute and update, which is idempotent.
 */
public class WidgetRefreshReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (ctx == null) return;
        // Every broadcast runs a full refresh, which also schedules the next alarms. Exceptions
        // are swallowed so a broadcast cannot crash the process.
        try { WidgetHelper.refreshAll(ctx); } catch (Exception e) { }
    }
}
