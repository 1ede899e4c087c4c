package app.theme.alien.rangers.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.WeatherServer;
import support.ClockFormatter;
import support.WeatherManager;
import support.WeatherSettings;

/**
 * Runs the app as a home screen would, with the weather server stand-in answering: places the
 * widget, lets it draw and load the weather, taps the weather, shows the wallpaper; saves the
 * pictures under target/ and prints what each showed. Its steps serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = {Launcher.WidgetHost.class, Launcher.Screen.class})
public class Launcher {

    @Test
    public void start() throws Exception {
        HttpServer server = startWeatherServer();
        Application app = RuntimeEnvironment.getApplication();
        Settings.System.putString(app.getContentResolver(), WeatherSettings.KEY_LOCATION,
                System.getProperty("location", "2643743,London"));
        View widget = placeWidget(app);
        WeatherManager weather = WeatherManager.getInstance(app);
        await(() -> weather.getCurrentWeather() != null && weather.getForecast() != null);
        server.stop(0);
        save(picture(widget), "target/widget.png");
        ClockFormatter clock = ClockFormatter.getInstance();
        System.out.println("Widget (target/widget.png): " + clock.getHour() + ":" + clock.getMinute() + " "
                + clock.getAmPm() + ", " + clock.getMonth() + "." + clock.getDay() + ", " + clock.getWeekDay());

        WeatherActivity screen = tapWeather(app, widget);
        System.out.println("Weather screen: " + text(screen, R.id.weather_place) + ", " + text(screen, R.id.weather_condition)
                + ", " + text(screen, R.id.weather_temp) + "\n" + text(screen, R.id.weather_forecast));

        Robolectric.setupService(StaticWallpaperService.class).onCreateEngine().onVisibilityChanged(true);
        save(Screen.shown, "target/wallpaper.png");
        System.out.println("Wallpaper (target/wallpaper.png): colour #" + Integer.toHexString(Screen.shown.getPixel(540, 960)));
    }

    /** Starts the weather server stand-in and points the JVM's HTTP proxy at it. */
    static HttpServer startWeatherServer() throws IOException {
        HttpServer server = WeatherServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /** Places one widget as the home screen does and runs the services that asked to start. */
    static View placeWidget(Application app) {
        new ClockWeatherWidgetProvider().onEnabled(app);
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
        View widget = manager.getViewFor(manager.createWidget(ClockWeatherWidgetProvider.class, R.layout.widget_main_3));
        runStartedServices(app);
        return widget;
    }

    static void runStartedServices(Application app) {
        ClockUpdateService service = Robolectric.setupService(ClockUpdateService.class);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** Lets the main thread run until done holds, for ten seconds at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Bitmap picture(View widget) {
        return ((BitmapDrawable) widget.<ImageView>findViewById(R.id.widget_3).getDrawable()).getBitmap();
    }

    static WeatherActivity tapWeather(Application app, View widget) {
        widget.findViewById(R.id.widget_weather_3).performClick();
        return Robolectric.buildActivity(WeatherActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    static String text(WeatherActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void save(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Stand-in for the system's widget service: an update by provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** Stand-in for the screen under a wallpaper: each locked canvas draws on a new display-sized bitmap. */
    @Implements(className = "com.android.internal.view.BaseSurfaceHolder")
    public static class Screen {
        static Bitmap shown;

        @Implementation
        protected Canvas lockCanvas() {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            shown = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
            return new Canvas(shown);
        }

        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
        }
    }
}
