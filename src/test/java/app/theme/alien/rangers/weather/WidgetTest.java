/*
 * Tests the widget end to end under Robolectric, with the local weather server from Launcher
 * answering through the JVM's HTTP proxy. setUp makes each test start like a new process: it
 * clears the WeatherManager singleton and the provider's load state and empties the canvas
 * history. Each test then places a widget, changes settings, sends broadcasts or fires the alarm.
 * It reads back what the provider drew on its static canvas, or what WeatherActivity shows.
 */
package app.theme.alien.rangers.weather;

import static app.theme.alien.rangers.weather.Launcher.await;
import static app.theme.alien.rangers.weather.Launcher.placeWidget;
import static app.theme.alien.rangers.weather.Launcher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.theme.weather.pref.WeatherLocationPreference;
import support.UpdateAlarm;
import support.WeatherIcons;
import support.WeatherManager;
import support.WeatherSettings;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.WidgetHost.class)
public class WidgetTest {

    /**
     * Saved so that tearDown can restore the default zone, which the minute-tick test changes.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Launcher.startWeatherServer();
        app = RuntimeEnvironment.getApplication();
        // The process outlives each test here: start it as a new one.
        ReflectionHelpers.setStaticField(WeatherManager.class, "instance", null);
        // The load state is static on the provider, so without this it would carry over from the
        // previous test.
        ClockWeatherWidgetProvider.setLoadState(ClockWeatherWidgetProvider.WeatherStatus.UNKOWN);
        // Drops what earlier tests drew, so drawn(false) reports only this test's drawing.
        drawn(true);
        // Keeps a test's drawing and its expected time within one minute.
        while (System.currentTimeMillis() % 60000 > 55000) {
            Thread.sleep(500);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
        TimeZone.setDefault(zone);
    }

    private void save(String key, String value) {
        Settings.System.putString(app.getContentResolver(), key, value);
    }

    /** Waits until the widget draws a text or bitmap that holds part (legacy graphics only). */
    private static void awaitDrawn(String part) throws InterruptedException {
        // await gives up quietly after ten seconds, so the assertion that follows fails with the
        // lines that were actually drawn.
        await(() -> drawn(false).stream().anyMatch(line -> line.contains(part)));
        assertTrue(part + " not in " + drawn(false), drawn(false).stream().anyMatch(line -> line.contains(part)));
    }

    /** The bitmaps and texts the widget drew since the last reset, a line each (legacy graphics only). */
    private static List<String> drawn(boolean reset) {
        List<String> lines = new ArrayList<>();
        // Reads the provider's private static canvas. While it is null, because nothing has drawn
        // yet, the list stays empty.
        Canvas canvas = ReflectionHelpers.getStaticField(ClockWeatherWidgetProvider.class, "canvas");
        if (canvas != null) {
            ShadowLegacyCanvas shadow = Shadow.extract(canvas);
            // The shadow's description lists drawn bitmaps, one per line, which is where drawable
            // names are matched; the drawn texts are appended after them.
            lines.addAll(Arrays.asList(shadow.getDescription().split("\n")));
            for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
                lines.add(shadow.getDrawnTextEvent(i).text);
            }
            if (reset) {
                shadow.resetCanvasHistory();
            }
        }
        return lines;
    }

    private static String now(String pattern) {
        // Uses Locale.ENGLISH and the default time zone at call time, so it follows
        // TimeZone.setDefault in the tick test.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }

    private LocationManager locations() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void placedWidgetStartsTheClockAndDrawsTwelveHourTimeDateAndWeekday() {
        // The test expects the value 12 to give hh hours with an AM/PM marker.
        save(Settings.System.TIME_12_24, "12");
        new ClockWeatherWidgetProvider().onEnabled(app);
        // onEnabled alone must ask for ClockUpdateService. peek leaves the intent queued for
        // placeWidget to run.
        assertEquals(ClockUpdateService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        placeWidget(app);
        List<String> texts = drawn(true);
        // The month and day are expected as one text, such as JAN.05, and the weekday in upper
        // case.
        assertTrue(texts.toString(), texts.containsAll(List.of(now("hh"), now("mm"), now("a"),
                now("MMM").toUpperCase() + "." + now("dd"), now("EEEE").toUpperCase())));
    }

    @Test
    public void minuteTickAndTimeZoneChangeRedrawTwentyFourHourTime() {
        save(Settings.System.TIME_12_24, "24");
        placeWidget(app);
        List<String> texts = drawn(true);
        // With 24, neither marker may be drawn.
        assertFalse(texts.toString(), texts.contains("AM") || texts.contains("PM"));

        for (String action : new String[] {Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_TICK}) {
            // The zone changes before each broadcast, so now("HH") in the new zone matches only if
            // the redraw formats the time again.
            TimeZone.setDefault(TimeZone.getTimeZone(action.equals(Intent.ACTION_TIME_TICK) ? "GMT-03:15" : "GMT+05:30"));
            app.sendBroadcast(new Intent(action));
            // The broadcast only queues the receiver on the main looper; idle runs it.
            shadowOf(Looper.getMainLooper()).idle();
            texts = drawn(true);
            assertTrue(texts.toString(), texts.contains(now("HH")) && texts.contains(now("mm")));
        }
    }

    @Test
    public void clockTapOpensTheClockAppOnlyWhenOneIsInstalled() {
        View widget = placeWidget(app);
        widget.findViewById(R.id.widget_clock_3).performClick();
        // With no clock app installed, the tap starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Alarms");
        IntentFilter filter = new IntentFilter(AlarmClock.ACTION_SHOW_ALARMS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(clock);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(clock, filter);
        // Resets the provider's static clockIntentReady so that the refresh below runs with it
        // false, now that an app answers ACTION_SHOW_ALARMS.
        ReflectionHelpers.setStaticField(ClockWeatherWidgetProvider.class, "clockIntentReady", false);
        ClockWeatherWidgetProvider.refreshWidget(app);
        widget.findViewById(R.id.widget_clock_33).performClick();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void removedWidgetReleasesItsBitmapAndCancelsTheAlarm() {
        // The bitmap is taken before removal so that its recycled state can be checked afterwards.
        Bitmap picture = Launcher.picture(placeWidget(app));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Placing the widget must have scheduled exactly one alarm.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        new ClockWeatherWidgetProvider().onDisabled(app);
        assertTrue(picture.isRecycled());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void appStartRestartsTheClockAndAlarmForPlacedWidgets() {
        placeWidget(app);
        // Cancels the alarm so that the count after app.onCreate shows it was scheduled again.
        UpdateAlarm.cancel(app);
        // Runs the application's onCreate by hand, as a new process would.
        app.onCreate();
        assertEquals(ClockUpdateService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void savedLocationShowsItsWeatherInTheSavedUnitAndANewOneReloads() throws Exception {
        save(WeatherSettings.KEY_LOCATION, "2643743,London");
        placeWidget(app);
        awaitDrawn("54°F");
        awaitDrawn("drawable/weather_rain");

        save(WeatherSettings.KEY_TEMPERATURE_UNIT, "C");
        ClockWeatherWidgetProvider.refreshWidget(app);
        // Worked from the 54°F above: (54 - 32) × 5 / 9 = 12.2, which rounds to 12.
        awaitDrawn("12°C");

        save(WeatherSettings.KEY_LOCATION, "2988507,Paris");
        // After the save, a refresh must load the new city and draw its weather in the saved unit
        // C.
        ClockWeatherWidgetProvider.refreshWidget(app);
        awaitDrawn("16°C");
        awaitDrawn("drawable/weather_clear");
    }

    @Test
    public void unknownCityIdSaysNoWeatherData() throws Exception {
        // The server has no weather for city id 1, so the loading text must appear before the
        // no-data text.
        save(WeatherSettings.KEY_LOCATION, "1,Nowhere");
        placeWidget(app);
        awaitDrawn(app.getString(R.string.text_loading));
        awaitDrawn(app.getString(R.string.weather_no_data_1));
    }

    @Test
    public void withoutSavedLocationTheNearestCityShows() throws Exception {
        placeWidget(app);
        // With no saved location the weather comes from a search by position, and this Paris-area
        // fix must lead to the nearest city's 60°F.
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.9);
        paris.setLongitude(2.4);
        shadowOf(locations()).simulateLocation(paris);
        awaitDrawn("60°F");
    }

    @Test
    public void hourlyAlarmReloadsTheWeather() throws Exception {
        save(WeatherSettings.KEY_LOCATION, "524901,Moscow");
        placeWidget(app);
        awaitDrawn("23°F");
        save(WeatherSettings.KEY_LOCATION, "1850147,Tokyo");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sending the alarm's PendingIntent only queues the service start; runStartedServices then
        // delivers ACTION_LOAD_WEATHER.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        Launcher.runStartedServices(app);
        awaitDrawn("77°F");
    }

    @Test
    public void withoutLocationProviderTheWidgetSaysSoAndTheWeatherScreenHasNoData() throws Exception {
        // With location turned off no provider is enabled, so the widget must show the no-location
        // text and no weather gets stored.
        shadowOf(locations()).setLocationEnabled(false);
        View widget = placeWidget(app);
        awaitDrawn(app.getString(R.string.weather_no_location));
        WeatherActivity screen = Launcher.tapWeather(app, widget);
        // On the screen's no-data path, only the place text is set.
        assertEquals(app.getString(R.string.weather_no_data_1), text(screen, R.id.weather_place));

        save(WeatherSettings.KEY_LOCATION, "5128581,New York");
        ClockWeatherWidgetProvider.refreshWidget(app);
        WeatherManager weather = WeatherManager.getInstance(app);
        // Waits for both results because WeatherActivity reads both, and a stored forecast
        // triggers no redraw.
        await(() -> weather.getCurrentWeather() != null && weather.getForecast() != null);
        screen = Launcher.tapWeather(app, widget);
        assertEquals("New York, US", text(screen, R.id.weather_place));
        assertEquals("scattered clouds", text(screen, R.id.weather_condition));
        // Shown in F because this test saves no unit.
        assertEquals("71°F", text(screen, R.id.weather_temp));
        // Three forecast days, one line each; split drops the empty text after the last newline.
        assertEquals(3, text(screen, R.id.weather_forecast).split("\n").length);
    }

    @Test
    public void locationKeyAndIconRules() {
        // An id without a comma is returned whole.
        assertEquals("2643743", WeatherLocationPreference.getLocationKey("2643743"));
        int[][] icons = {{211, R.drawable.weather_storm}, {301, R.drawable.weather_rain}, {601, R.drawable.weather_snow},
            {741, R.drawable.weather_mist}, {804, R.drawable.weather_clouds}, {900, R.drawable.weather_default}};
        for (int[] icon : icons) {
            assertEquals(icon[1], WeatherIcons.getIconResource("", icon[0]));
        }
    }
}
