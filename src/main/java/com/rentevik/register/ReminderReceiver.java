/*
 * Receives the reminder alarms armed by AlarmHelper.scheduleOne, passes their slot and reminder
 * extras to showReminder, and then refreshes widgets. A missing slot extra becomes -1, which
 * showReminder rejects, and a missing reminder extra means the start reminder.
 */
package com.rentevik.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent intent) {
    if (ctx == null || intent == null) return;
    try {
      int slot = intent.getIntExtra("slot", -1);
      int reminder = intent.getIntExtra("reminder", 0);
      AlarmHelper.showReminder(ctx, slot, reminder);
      WidgetHelper.refreshAll(ctx);
    } catch (Exception ignored) {}
  }
}
