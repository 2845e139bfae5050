/*
 * Recreates the reminder channel, re-arms today's remaining reminders from the stored schedule and
 * refreshes widgets for any broadcast it gets, since AlarmManager alarms are lost when the device
 * restarts.
 */
package com.rentevik.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent intent) {
    if (ctx == null) return;
    try {
      AlarmHelper.createChannel(ctx);
      AlarmHelper.rescheduleToday(ctx);
      WidgetHelper.refreshAll(ctx);
    } catch (Exception ignored) {}
  }
}
