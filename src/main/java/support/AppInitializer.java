package support;

import android.app.Application;

public class AppInitializer {

    /**
     * Sets up the weather client on the application context.
     */
    public void init(Application app) {
        WeatherManager.getInstance(app);
    }
}
