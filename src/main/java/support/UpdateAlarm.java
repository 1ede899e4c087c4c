/*
 * Schedules and cancels an inexact repeating alarm that sends ACTION_LOAD_WEATHER to
 * ClockUpdateService. Both methods build the PendingIntent the same way, so cancel matches what
 * schedule set.
 */
package support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.theme.alien.rangers.weather.ClockUpdateService;

/**
 * Reloads the weather about hourly through ClockUpdateService.
 */
public class UpdateAlarm {

    public static void schedule(Context context) {
        // RTC does not wake the device, and the first run comes an hour from now, not at once.
        getAlarmManager(context).setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR,
                createIntent(context));
    }

    public static void cancel(Context context) {
        getAlarmManager(context).cancel(createIntent(context));
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent createIntent(Context context) {
        Intent intent = new Intent(context, ClockUpdateService.class)
                .setAction(ClockUpdateService.ACTION_LOAD_WEATHER);
        // The same intent with request code 0 and flags 0 gives an equal PendingIntent, so
        // scheduling again replaces the alarm instead of adding a second one.
        return PendingIntent.getService(context, 0, intent, 0);
    }
}
