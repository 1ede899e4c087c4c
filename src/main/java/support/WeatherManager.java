/*
 * Holds the single process-wide weather client together with the current weather and forecast that
 * the listeners store and the widget and weather screen read back. The client is built once,
 * lazily, on the first getInstance call. It is built from the application context, so no activity
 * or service is held.
 */
package support;

import android.content.Context;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.client.okhttp.WeatherDefaultClient;
import com.survivingwithandroid.weather.lib.exception.WeatherProviderInstantiationException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;
import com.survivingwithandroid.weather.lib.model.WeatherForecast;
import com.survivingwithandroid.weather.lib.provider.openweathermap.OpenweathermapProviderType;

/**
 * The weather client and the weather last received, one per process.
 */
public class WeatherManager {

    private static WeatherManager instance;

    /**
     * getConfig returns this same object that was handed to the client builder.
     */
    private final WeatherConfig config = new WeatherConfig();
    private WeatherClient client;
    private CurrentWeather currentWeather;
    private WeatherForecast forecast;

    private WeatherManager(Context context) {
        try {
            // If building fails, the error is only logged and client stays null, so callers must
            // check getClient.
            client = new WeatherClient.ClientBuilder().attach(context)
                    .httpClient(WeatherDefaultClient.class)
                    .provider(new OpenweathermapProviderType())
                    .config(config)
                    .build();
        } catch (WeatherProviderInstantiationException e) {
            e.printStackTrace();
        }
    }

    public static synchronized WeatherManager getInstance(Context context) {
        if (instance == null) {
            // After the first call, the Context passed by later callers is ignored.
            instance = new WeatherManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Null when the client could not be built. */
    public WeatherClient getClient() {
        return client;
    }

    public WeatherConfig getConfig() {
        return config;
    }

    public CurrentWeather getCurrentWeather() {
        return currentWeather;
    }

    public void setCurrentWeather(CurrentWeather currentWeather) {
        this.currentWeather = currentWeather;
    }

    public WeatherForecast getForecast() {
        return forecast;
    }

    public void setForecast(WeatherForecast forecast) {
        this.forecast = forecast;
    }
}
