/*
 * Fills the weather screen once, in onCreate, from the current weather and forecast that
 * WeatherManager already holds; nothing is loaded here. With no current weather it sets only the
 * no-data text and leaves the other views as the layout has them. Every temperature goes through
 * formatTemperature with the unit read in onCreate.
 */
package app.theme.alien.rangers.weather;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.survivingwithandroid.weather.lib.model.CurrentWeather;
import com.survivingwithandroid.weather.lib.model.DayForecast;
import com.survivingwithandroid.weather.lib.model.WeatherForecast;

import support.WeatherManager;
import support.WeatherSettings;

/**
 * Shows the weather the app holds: place, condition, temperature and the forecast days.
 */
public class WeatherActivity extends Activity {

    /**
     * Set in onCreate before any temperature is formatted; formatTemperature must not be called
     * before that.
     */
    private String unit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);

        TextView place = findViewById(R.id.weather_place);
        CurrentWeather current = WeatherManager.getInstance(this).getCurrentWeather();
        if (current == null) {
            place.setText(R.string.weather_no_data_1);
            return;
        }
        unit = WeatherSettings.getTemperatureUnit(getContentResolver());
        place.setText(current.weather.location.getCity() + ", " + current.weather.location.getCountry());
        ((TextView) findViewById(R.id.weather_condition)).setText(current.weather.currentCondition.getDescr());
        ((TextView) findViewById(R.id.weather_temp)).setText(formatTemperature(current.weather.temperature.getTemp()));

        // Stays empty when there is no forecast, so the forecast view is then given an empty text.
        StringBuilder days = new StringBuilder();
        WeatherForecast forecast = WeatherManager.getInstance(this).getForecast();
        if (forecast != null) {
            for (DayForecast day : forecast.getForecast()) {
                // The server gives the day in seconds.
                days.append(DateFormat.format("EEE d MMM", day.timestamp * 1000)).append("  ")
                        .append(day.weather.currentCondition.getDescr()).append("  ")
                        .append(formatTemperature(day.forecastTemp.min)).append(" / ")
                        .append(formatTemperature(day.forecastTemp.max)).append('\n');
            }
        }
        ((TextView) findViewById(R.id.weather_forecast)).setText(days);
    }

    /** As the widget shows it: the saved unit, converted from the server's Fahrenheit. */
    private String formatTemperature(float temp) {
        // The float is truncated, not rounded, before conversion. For example, 54.9 becomes 54,
        // shown as 54°F, or with C as round((54 - 32) * 5 / 9f) = round(12.22) = 12°C.
        return WeatherSettings.convertTemperature((int) temp, unit.equals("C")) + "°" + unit;
    }
}
