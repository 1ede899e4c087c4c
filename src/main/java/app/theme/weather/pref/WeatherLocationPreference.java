package app.theme.weather.pref;

import android.text.TextUtils;

public class WeatherLocationPreference {

    /**
     * The city id of a saved location ("id,name"); empty when nothing is saved.
     */
    public static String getLocationKey(String savedLocation) {
        if (TextUtils.isEmpty(savedLocation)) {
            return "";
        }
        int comma = savedLocation.indexOf(',');
        return comma < 0 ? savedLocation : savedLocation.substring(0, comma);
    }
}
