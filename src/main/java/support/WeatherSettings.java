package support;

import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.survivingwithandroid.weather.lib.WeatherClient;

/**
 * The saved location and temperature unit, kept in the system settings.
 */
public class WeatherSettings {

    /** The saved location: the city id, a comma and the city's name. */
    public static final String KEY_LOCATION = "weather_location";

    /** The temperature unit, C or F; the same key as R.string.pref_key_temp_unit. */
    public static final String KEY_TEMPERATURE_UNIT = "weather_temperature_unit";

    public static String getLocation(ContentResolver resolver) {
        return Settings.System.getString(resolver, KEY_LOCATION);
    }

    public static String getTemperatureUnit(ContentResolver resolver) {
        String unit = Settings.System.getString(resolver, KEY_TEMPERATURE_UNIT);
        return TextUtils.isEmpty(unit) ? "F" : unit;
    }

    /**
     * The server answers in Fahrenheit; celsius turns the value into Celsius.
     */
    public static int convertTemperature(int temp, boolean celsius) {
        return celsius ? Math.round((temp - 32) * 5 / 9f) : temp;
    }

    /**
     * The enabled location provider that suits weatherlib's search by position, or null.
     */
    public static String getLocationProvider(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.getBestProvider(WeatherClient.createDefaultCriteria(), true);
    }
}
