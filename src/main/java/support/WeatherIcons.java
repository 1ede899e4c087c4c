/*
 * Picks a drawable by the hundreds digit of the condition code; the condition text is not used.
 */
package support;

import app.theme.alien.rangers.weather.R;

public class WeatherIcons {

    /**
     * The icon of a group of the server's condition codes.
     */
    public static int getIconResource(String condition, int weatherId) {
        // For example, 804 / 100 = 8, and since 804 is not 800 it gives clouds. Both 900 (giving
        // 9) and any 4xx code fall to the default icon.
        switch (weatherId / 100) {
            case 2:
                return R.drawable.weather_storm;
            case 3:
            case 5:
                return R.drawable.weather_rain;
            case 6:
                return R.drawable.weather_snow;
            case 7:
                return R.drawable.weather_mist;
            case 8:
                return weatherId == 800 ? R.drawable.weather_clear : R.drawable.weather_clouds;
            default:
                return R.drawable.weather_default;
        }
    }
}
