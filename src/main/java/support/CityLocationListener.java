/*
 * Turns a city search result into a weather request by passing the first city's id to
 * ClockWeatherWidgetProvider.requestWeather. An empty result, a weather error or a connection
 * error all end the load through CurrentWeatherListener.loadFailed, which marks it FAILED and
 * redraws.
 */
package support;

import android.content.Context;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.City;

import java.util.List;

import app.theme.alien.rangers.weather.ClockWeatherWidgetProvider;

/**
 * Asks the weather of the nearest city found by the device's position.
 */
public class CityLocationListener implements WeatherClient.CityEventListener {

    private final Context context;

    public CityLocationListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCityListRetrieved(List<City> cities) {
        // A null or empty list gets an exception made here, so it takes the same failed path as a
        // server error.
        if (cities == null || cities.isEmpty()) {
            CurrentWeatherListener.loadFailed(context, new WeatherLibException("No city found"));
        } else {
            ClockWeatherWidgetProvider.requestWeather(context, cities.get(0).getId());
        }
    }

    @Override
    public void onWeatherError(WeatherLibException e) {
        CurrentWeatherListener.loadFailed(context, e);
    }

    @Override
    public void onConnectionError(Throwable t) {
        CurrentWeatherListener.loadFailed(context, t);
    }
}
