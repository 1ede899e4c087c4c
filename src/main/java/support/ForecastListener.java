/*
 * Receives the result of a forecast request. A forecast is stored in WeatherManager without a
 * redraw, while errors end the load as FAILED through CurrentWeatherListener.loadFailed.
 */
package support;

import android.content.Context;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.WeatherForecast;

public class ForecastListener implements WeatherClient.ForecastWeatherEventListener {

    private final Context context;

    public ForecastListener(Context context) {
        this.context = context;
    }

    @Override
    public void onWeatherRetrieved(WeatherForecast forecast) {
        // No redraw happens here; the stored forecast is seen only when something next reads it
        // from WeatherManager.
        WeatherManager.getInstance(context).setForecast(forecast);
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
