/*
 * Receives the result of a current-weather request. On success it stores the weather in
 * WeatherManager, marks the load SUCESSED and redraws the widget. On a weather or connection error
 * it calls loadFailed, which the city and forecast listeners also use.
 */
package support;

import android.content.Context;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;

import app.theme.alien.rangers.weather.ClockWeatherWidgetProvider;
import app.theme.alien.rangers.weather.ClockWeatherWidgetProvider.WeatherStatus;

public class CurrentWeatherListener implements WeatherClient.WeatherEventListener {

    private final Context context;

    public CurrentWeatherListener(Context context) {
        this.context = context;
    }

    @Override
    public void onWeatherRetrieved(CurrentWeather weather) {
        WeatherManager.getInstance(context).setCurrentWeather(weather);
        // The state is set before the redraw so that the redraw sees it.
        ClockWeatherWidgetProvider.setLoadState(WeatherStatus.SUCESSED);
        ClockWeatherWidgetProvider.refreshWidget(context);
    }

    @Override
    public void onWeatherError(WeatherLibException e) {
        loadFailed(context, e);
    }

    @Override
    public void onConnectionError(Throwable t) {
        loadFailed(context, t);
    }

    /**
     * Ends a load as FAILED; weather already held stays shown.
     */
    static void loadFailed(Context context, Throwable error) {
        // It only logs the error; nothing is retried here.
        error.printStackTrace();
        ClockWeatherWidgetProvider.setLoadState(WeatherStatus.FAILED);
        ClockWeatherWidgetProvider.refreshWidget(context);
    }
}
