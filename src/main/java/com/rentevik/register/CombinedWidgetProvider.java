/*
 * Redraws every widget through WidgetHelper.refreshAll on each update and when the first widget is
 * added, and cancels the widget alarms once the last widget is removed. Each helper call and each
 * super call has its own try, so an exception from a helper never stops the framework callback.
 */
package com.rentevik.register;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class CombinedWidgetProvider extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    try {
      WidgetHelper.refreshAll(context);
    } catch (Exception ignored) {}
    try {
      super.onUpdate(context, appWidgetManager, appWidgetIds);
    } catch (Exception ignored) {}
  }

  @Override
  public void onEnabled(Context context) {
    try {
      WidgetHelper.refreshAll(context);
    } catch (Exception ignored) {}
    try {
      super.onEnabled(context);
    } catch (Exception ignored) {}
  }

  @Override
  public void onDisabled(Context context) {
    try {
      WidgetHelper.cancelWidgetAlarms(context);
    } catch (Exception ignored) {}
    try {
      super.onDisabled(context);
    } catch (Exception ignored) {}
  }
}
