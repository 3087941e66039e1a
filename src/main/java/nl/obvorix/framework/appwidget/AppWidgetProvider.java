package nl.obvorix.framework.appwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.threading.CustomRunnable;
import nl.obvorix.framework.util.debug.Debug;

/**
 * Provider for a widget. This class need to be shared by each widget instance.<br>
 * On update a repeating alarm is scheduled that broadcasts the force update
 * intent action, which makes the widgets update in the background.
 */
public abstract class AppWidgetProvider extends android.appwidget.AppWidgetProvider {

    private static String APP_WIDGET_IDS = "appWidgetIds";
    /**
     * Static, so one PendingIntent is shared by every provider instance; each onUpdate replaces it.
     * The cancel calls look it up again by its action, as it is gone after a process restart.
     */
    private static PendingIntent updatePendingIntent = null;

    /**
     * Default interval time for updating
     */
    abstract protected long getUpdateInterval();

    /**
     * Intent action for updating widgets
     */
    abstract protected String getForceUpdateIntentAction();

    abstract protected void updateWidget(Context context, int appWidgetId);

    /**
     * Each id becomes its own background task, so updateWidget runs off the calling thread and
     * once per id; an empty array queues nothing.
     */
    public void updateWidgets(Context context, int[] appWidgetIds) {
        for (final int appWidgetId : appWidgetIds)
            Application.getBackgroundManager().addTask(new CustomRunnable(context, appWidgetId) {
                @Override
                public void runCode() {
                    // Arguments come back in the order they were passed to the CustomRunnable
                    // constructor: index 0 is the context, index 1 the widget id.
                    Context context = get(0);
                    int appWidgetId = (Integer) get(1);
                    updateWidget(context, appWidgetId);
                }
            });
    }

    /**
     * Receiving update intent
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AlarmManager am = (AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
        // The extra carries the ids of all widgets of this provider, also when this onUpdate call
        // is for some of them only, so alarm broadcasts refresh every widget.
        Intent i = new Intent(this.getForceUpdateIntentAction());
        i.putExtra(APP_WIDGET_IDS, appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass())));
        // FLAG_CANCEL_CURRENT drops any earlier intent with the same action, so the alarm always
        // fires with the newest id list.
        updatePendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        // The interval is also passed as the trigger time on the RTC clock, which lies in the
        // past, so the first broadcast fires right away; RTC does not wake the device.
        am.setRepeating(AlarmManager.RTC, getUpdateInterval(), getUpdateInterval(), updatePendingIntent);

        updateWidgets(context, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Debug.d("onDeleted");
        Debug.d("updatePendingIntent=" + updatePendingIntent);
        // The shared alarm serves all widgets, so it is cancelled only once none is left.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, getClass())).length == 0)
            cancelUpdateAlarm(context);
    }

    @Override
    public void onDisabled(Context context) {
        Debug.d("onDisabled");
        Debug.d("updatePendingIntent=" + updatePendingIntent);
        cancelUpdateAlarm(context);
        super.onDisabled(context);
    }

    /**
     * Looks the alarm's intent up by its action, so it is found after a process restart too.
     */
    private void cancelUpdateAlarm(Context context) {
        AlarmManager m = (AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
        m.cancel(PendingIntent.getBroadcast(context, 0, new Intent(this.getForceUpdateIntentAction()), 0));
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Debug.d("on receive force update1");
        super.onReceive(context, intent);

        // Other actions are left to the base class; the id extra must be present, or there is
        // nothing to update.
        if (this.getForceUpdateIntentAction().equals(intent.getAction()) && intent.hasExtra(APP_WIDGET_IDS)) {

            /* Start update widget */
            Debug.d("on receive force update2");
            updateWidgets(context, intent.getExtras().getIntArray(APP_WIDGET_IDS));
        }
    }
}
