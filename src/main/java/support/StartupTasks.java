package support;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import app.theme.alien.rangers.weather.ClockUpdateService;
import app.theme.alien.rangers.weather.ClockWeatherWidgetProvider;

public class StartupTasks {

    /**
     * The clock service and the weather alarm do not outlive the process, so they are set up again
     * whenever widgets are placed.
     */
    public static void run(Context context) {
        ComponentName provider = new ComponentName(context, ClockWeatherWidgetProvider.class);
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(provider).length > 0) {
            ClockUpdateService.start(context);
            UpdateAlarm.schedule(context);
        }
    }
}
