/*
 * Keeps the clock widget current. A receiver registered at run time redraws the widget through
 * ClockWeatherWidgetProvider on each minute tick, time change and time zone change. Start commands
 * carrying ACTION_UPDATE redraw the widget, and those carrying ACTION_LOAD_WEATHER load the
 * weather. start and requestUpdate are the static ways in. The receiver is registered in onCreate
 * and unregistered in onDestroy, so each registration has exactly one matching removal.
 */
package app.theme.alien.rangers.weather;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Redraws the widget every minute and when the time or time zone changes. The minute tick only
 * reaches receivers registered at run time, so this service holds the receiver.
 */
public class ClockUpdateService extends Service {

    public static final String ACTION_UPDATE = "app.theme.alien.rangers.weather.action.UPDATE";

    public static final String ACTION_LOAD_WEATHER = "app.theme.alien.rangers.weather.action.LOAD_WEATHER";

    /**
     * It does not check which of the three actions arrived; each one leads to the same full
     * redraw.
     */
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ClockWeatherWidgetProvider.refreshWidget(ClockUpdateService.this);
        }
    };

    public static void start(Context context) {
        context.startService(new Intent(context, ClockUpdateService.class));
    }

    /** Redraws the widget now, starting the service if needed. */
    public static void requestUpdate(Context context) {
        context.startService(new Intent(context, ClockUpdateService.class).setAction(ACTION_UPDATE));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(timeReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent. That case, and a plain start() with no action,
        // fall through both checks and only keep the service and its receiver alive.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_UPDATE.equals(action)) {
            ClockWeatherWidgetProvider.refreshWidget(this);
        } else if (ACTION_LOAD_WEATHER.equals(action)) {
            ClockWeatherWidgetProvider.loadWeather(this);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(timeReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
