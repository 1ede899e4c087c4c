/*
 * Renders a home-screen clock and weather widget as one bitmap and places it into a RemoteViews
 * that is pushed to every instance of the provider. The bitmap holds the background drawable,
 * hour, minute, AM/PM, date, weekday, and either the current weather icon and temperature or a
 * status message. Refreshes run buildViews, then buildWidgetViews, refreshDateFormats,
 * renderBitmap and drawContent, and finally pushViews. Weather fetching runs through loadWeather
 * and queryWeather, and MemberVariables.loadState decides which status text drawContent shows. All
 * state is static, so every call in the process shares one bitmap, one canvas, one load state and
 * one remembered location.
 */
package app.theme.alien.rangers.weather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import app.theme.weather.pref.WeatherLocationPreference;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.exception.LocationProviderNotFoundException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;
import com.survivingwithandroid.weather.lib.request.WeatherRequest;

import java.lang.reflect.Field;
import java.util.Locale;

import support.CityLocationListener;
import support.ClockFormatter;
import support.ClockIntents;
import support.CurrentWeatherListener;
import support.FontCache;
import support.ForecastListener;
import support.ScreenUtils;
import support.UpdateAlarm;
import support.WeatherIcons;
import support.WeatherManager;
import support.WeatherSettings;

public class ClockWeatherWidgetProvider extends AppWidgetProvider {

    /**
     * Set by the refresh methods that take an id, but pushViews updates the provider's whole
     * component, so this value does not select which instance is redrawn.
     */
    public static int appWidgetId;

    /**
     * Marks that createClockIntent has been tried; it is set even when the result is null, so a
     * null intent is not requested again in this process.
     */
    private static boolean clockIntentReady = false;

    private static PendingIntent clockIntent;

    /**
     * One bitmap reused by every render; renderBitmap creates it on first use and releaseBitmaps
     * recycles it.
     */
    private static Bitmap bitmap;

    /**
     * Canvas that draws into bitmap; it must be dropped whenever the bitmap is recycled, because
     * it keeps writing into the bitmap it was made with.
     */
    private static Canvas canvas;

    private static final float referenceWidth = ScreenUtils.dpToPx(1080f);

    private static final float widgetWidthPx = ScreenUtils.dpToPx(524f);

    private static final float widgetHeightPx = ScreenUtils.dpToPx(524f);

    /**
     * On screens wider than 1080 px the widget grows by 20% in both directions, so heightRatio
     * stays 1 and the bitmap stays square like its background.
     */
    private static final float scaledWidth = ScreenUtils.getScreenWidth() > 1080 ? widgetWidthPx * 120 / 100 : widgetWidthPx;

    private static final float scaledHeight = ScreenUtils.getScreenWidth() > 1080 ? widgetHeightPx * 120 / 100 : widgetHeightPx;

    private static final float heightRatio = scaledHeight / scaledWidth;

    /**
     * Fraction of the reference width that the widget takes; it is multiplied by the real screen
     * width to size the bitmap.
     */
    private static final float widthRatio = scaledWidth / referenceWidth;

    /**
     * Width follows the screen but never exceeds scaledWidth. For example, with scaledWidth 600
     * px, referenceWidth 1200 px and a 1080 px screen, widthRatio is 0.5 and the width is min(540,
     * 600) = 540.
     */
    private static final int bitmapWidth = Math.min((int)(ScreenUtils.getScreenWidth() * widthRatio), (int)scaledWidth);

    /**
     * Height follows the width through heightRatio, so the bitmap keeps the widget's proportions.
     */
    private static final int bitmapHeight = (int)(bitmapWidth * heightRatio);

    /**
     * Transparent border added on each side of the bitmap; all drawing offsets start from it.
     */
    private static final int padding = ScreenUtils.dpToPx(10f);

    /**
     * Process-wide mutable state read and written by the static methods. lastLocation starts
     * empty, so the first non-empty location key forces a weather load.
     */
    private static class MemberVariables {
        static String lastLocation = "";
        static boolean use12HourClock = false;
        static String[] weekDayNames = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
        /**
         * Size of the design grid in dp; drawContent divides each design coordinate by these to
         * scale it to the real background size.
         */
        static final int designWidth = ScreenUtils.pxToDp(widgetWidthPx);
        static final int designHeight = ScreenUtils.pxToDp(widgetHeightPx);
        /**
         * Compared with the stored temperature unit to tell convertTemperature whether Celsius is
         * wanted.
         */
        static String unitCelsius = "C";
        static String unitFahrenheit = "F";
        /**
         * Starts as UNKOWN; while no weather is cached, this makes refreshDateFormats start the
         * first load.
         */
        static WeatherStatus loadState = WeatherStatus.UNKOWN;
    }

    /**
     * Progress of the weather request; when no weather is cached, drawContent maps every value
     * except SUCESSED to a message.
     */
    public enum WeatherStatus {
        UNKOWN, LOADDING, SUCESSED, FAILED, NOPROVIDER
    }

    public static RemoteViews getViews(Context context) {
        return buildViews(context);
    }

    public static void updateViews(Context context, RemoteViews remoteViews) {
        pushViews(context, remoteViews);
    }

    /**
     * Queries by the given key directly, without the LOADDING guard of loadWeather and without
     * changing loadState.
     */
    public static void requestWeather(Context context, String location) {
        queryWeather(context, location);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // All rendering is left to ClockUpdateService, so the ids passed in are not used here.
        ClockUpdateService.requestUpdate(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    }

    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance is added; it starts the update service and the periodic
        // alarm.
        ClockUpdateService.start(context);
        UpdateAlarm.schedule(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed; it frees the shared bitmap and stops the alarm,
        // and a later render makes a fresh bitmap.
        releaseBitmaps();
        UpdateAlarm.cancel(context);
    }

    @Override
    public void onDeleted(Context context, final int[] appWidgetIds) {
    }

    /**
     * Takes forceLoad from the caller, skipping the location-change check that buildViews does.
     */
    public static void refreshWidgetWithState(Context context, boolean forceLoad, int appWidgetId) {
        ClockWeatherWidgetProvider.appWidgetId = appWidgetId;
        pushViews(context, buildWidgetViews(context, forceLoad));
    }

    public static void refreshWidgetById(Context context, int appWidgetId) {
        ClockWeatherWidgetProvider.appWidgetId = appWidgetId;
        pushViews(context, buildViews(context));
    }

    public static void refreshWidget(Context context) {
        pushViews(context, buildViews(context));
    }

    /**
     * Nulling both fields makes renderBitmap create a new bitmap and a canvas bound to it; a kept
     * canvas would still point at the recycled bitmap.
     */
    private static void releaseBitmaps() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        if (canvas != null) {
            canvas = null;
        }
    }

    /**
     * Order matters here: refreshDateFormats must update ClockFormatter and possibly loadState
     * before renderBitmap reads them.
     */
    private static RemoteViews buildWidgetViews(Context context, boolean forceLoad) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_main_3);
        refreshDateFormats(context, forceLoad);

        remoteViews.setImageViewBitmap(R.id.widget_3, renderBitmap(context));

        if (!clockIntentReady) {
            clockIntent = ClockIntents.createClockIntent(context);
            clockIntentReady = true;
        }
        // Both clock view ids get the same intent; if it is null, those views get no click action.
        if (clockIntent != null) {
            remoteViews.setOnClickPendingIntent(R.id.widget_clock_3, clockIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_clock_33, clockIntent);
        }

        PendingIntent weatherIntent = createClickIntent(context);
        remoteViews.setOnClickPendingIntent(R.id.widget_weather_3, weatherIntent);
        return remoteViews;
    }

    /**
     * Reads the current location key and forces a weather reload only when the key differs from
     * lastLocation and at least one of the two is non-empty. With lastLocation "" and key "",
     * nothing reloads. With lastLocation "" and key "abc", "abc" is stored and a reload runs. The
     * next call with "abc" does not reload.
     */
    private static RemoteViews buildViews(Context context) {
        String location = WeatherLocationPreference.getLocationKey(WeatherSettings.getLocation(context.getContentResolver()));
        boolean forceLoad = false;
        RemoteViews remoteViews;
        if ((!TextUtils.isEmpty(location) || !TextUtils.isEmpty(MemberVariables.lastLocation)) && !MemberVariables.lastLocation.equals(location)) {
            MemberVariables.lastLocation = location;
            forceLoad = true;
            remoteViews = buildWidgetViews(context, forceLoad);
        } else {
            remoteViews = buildWidgetViews(context, forceLoad);
        }

        return remoteViews;
    }

    /**
     * Picks the 24-hour or 12-hour hour pattern from the system setting and records the choice in
     * use12HourClock, which decides whether drawContent paints AM/PM.
     */
    private static void refreshDateFormats(Context context, Boolean forceLoad) {
        if (DateFormat.is24HourFormat(context)) {
            ClockFormatter.getInstance().setTimePattern("HH", "mm");
            MemberVariables.use12HourClock = false;
        } else {
            ClockFormatter.getInstance().setTimePattern("hh", "mm");
            MemberVariables.use12HourClock = true;
        }
        // In CN locales the weekday is formatted in English, so that the name can match an
        // R.string field in drawContent's lookup; the date gets month and day suffixes.
        if (Locale.getDefault().getCountry().equals("CN")) {
            ClockFormatter.getInstance().setDatePattern("MM月", "dd日", "yyyy");
            ClockFormatter.getInstance().setWeekPattern("EEEE", Locale.ENGLISH);
        } else {
            ClockFormatter.getInstance().setDatePattern("MMM", "dd", "yyyy");
            ClockFormatter.getInstance().setWeekPattern("EEEE", Locale.getDefault());
        }
        ClockFormatter.getInstance().update(context);

        // Starts a load on a forced reload, or when nothing is cached and no load has been tried
        // yet; FAILED or NOPROVIDER with nothing cached does not retry here.
        if ((WeatherManager.getInstance(context).getCurrentWeather() == null && MemberVariables.loadState == WeatherStatus.UNKOWN) || forceLoad) {
            loadWeather(context);
        }
    }

    private static Bitmap renderBitmap(Context context) {
        if (bitmap == null) {
            // Final size adds padding on both sides; for example, the width is bitmapWidth + 2 ×
            // padding.
            bitmap = Bitmap.createBitmap(bitmapWidth + padding * 2, bitmapHeight + padding * 2, Bitmap.Config.ARGB_8888);
        }

        if (canvas == null) {
            canvas = new Canvas(bitmap);
        }

        // Clears the reused bitmap before each draw, so nothing from the previous frame stays
        // under the new content.
        bitmap.eraseColor(Color.TRANSPARENT);
        drawContent(context);

        return bitmap;
    }

    private static void drawContent(Context context) {
        String currentCountry = Locale.getDefault().getCountry();
        Paint bitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


        // The background is decoded on every draw; with the 1:1 matrix, createBitmap returns a
        // copy at the same size.
        Bitmap bit = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_bg_3);
        Matrix matrix = new Matrix();
        matrix.postScale(1, 1);
        bit = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(), matrix, true);
        int bitW = bit.getWidth();
        int bitH = bit.getHeight();

        // Centres the background inside the padded area. For example, padding 20, bitmapWidth 500
        // and bitW 400 give left = 20 + 50 = 70. A background wider than bitmapWidth gets a
        // smaller offset and is cut equally on both sides.
        int left = padding + (bitmapWidth - bitW) / 2;
        int top = padding + (bitmapHeight - bitH) / 2;

        canvas.drawBitmap(bit, left, top, bitPaint);


        String hourPM = ClockFormatter.getInstance().getAmPm();
        String hourStr = ClockFormatter.getInstance().getHour();
        String minStr = ClockFormatter.getInstance().getMinute();
        ClockFormatter.getInstance().getYear();
        String monthStr = ClockFormatter.getInstance().getMonth();
        String dayStr = ClockFormatter.getInstance().getDay();
        String dateWeekStr = ClockFormatter.getInstance().getWeekDay();

        // Each text position is measured from the background's top-left corner
        //draw hour min
        Rect rect = new Rect();
        if (!TextUtils.isEmpty(hourStr) && !TextUtils.isEmpty(minStr)) {

            Typeface fontTypeface = FontCache.getTypeface(context, context.getResources().getString(R.string.hour_font_type_3));
            bitPaint.setTypeface(fontTypeface);
            // In CN locales the paint is replaced by a fresh one, so the typeface just set is not
            // kept; size, colour and alignment are set after this step and apply to whichever
            // paint is current.
            if (currentCountry.equals("CN")) {
                bitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            bitPaint.setTextAlign(Paint.Align.LEFT);

            float textSize = context.getResources().getDimension(R.dimen.hour_font_size_3);
            bitPaint.setTextSize(textSize);
            bitPaint.setColor(context.getResources().getColor(R.color.hour_font_color_3));
            bitPaint.getTextBounds(hourStr, 0, hourStr.length(), rect);
            // Design x is scaled by bitW / designWidth; for example, with bitW twice designWidth,
            // 273 becomes 546 px from left, plus 1 dp.
            int hourX = left + bitW * 273 / MemberVariables.designWidth + ScreenUtils.dpToPx(1f);
            // drawText puts the baseline at y, so adding the measured glyph height places the top
            // of the text near the scaled design y.
            int hourY = top + bitH * 55 / MemberVariables.designHeight + rect.height() + ScreenUtils.dpToPx(5f);
            canvas.drawText(hourStr, hourX, hourY, bitPaint);

            fontTypeface = FontCache.getTypeface(context, context.getResources().getString(R.string.min_font_type_3));
            bitPaint.setTypeface(fontTypeface);
            if (currentCountry.equals("CN")) {
                bitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            bitPaint.setTextAlign(Paint.Align.LEFT);

            textSize = context.getResources().getDimension(R.dimen.min_font_size_3);
            bitPaint.setTextSize(textSize);
            bitPaint.setColor(context.getResources().getColor(R.color.min_font_color_3));
            bitPaint.getTextBounds(minStr, 0, minStr.length(), rect);
            int minX = left + bitW * 97 / MemberVariables.designWidth + ScreenUtils.dpToPx(1f);
            int minY = top + bitH * 339 / MemberVariables.designHeight + rect.height() + ScreenUtils.dpToPx(5f);
            canvas.drawText(minStr, minX, minY, bitPaint);
        }


        // AM/PM is drawn only when refreshDateFormats chose the 12-hour pattern and the formatter
        // returned a marker.
        if (MemberVariables.use12HourClock && !TextUtils.isEmpty(hourPM)) {
            Typeface fontTypeface = FontCache.getTypeface(context, context.getResources().getString(R.string.pm_font_type_3));
            bitPaint.setTypeface(fontTypeface);
            if (currentCountry.equals("CN")) {
                bitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            bitPaint.setTextAlign(Paint.Align.CENTER);

            float textSize = context.getResources().getDimension(R.dimen.pm_font_size_3);
            bitPaint.setTextSize(textSize);
            bitPaint.setColor(context.getResources().getColor(R.color.pm_font_color_3));
            bitPaint.getTextBounds(hourPM, 0, hourPM.length(), rect);
            int pmX = left + bitW * 126 / MemberVariables.designWidth + ScreenUtils.dpToPx(5f);
            int pmY = top + bitH * 80 / MemberVariables.designHeight + rect.height() + ScreenUtils.dpToPx(5f);
            canvas.drawText(hourPM, pmX, pmY, bitPaint);
        }

        if (!TextUtils.isEmpty(dayStr) && !TextUtils.isEmpty(monthStr)) {
            String dateStr = "";
            // CN dates join month and day as formatted. Other locales upper-case the month and add
            // a dot, so "Jan" and "05" give "JAN.05".
            if (currentCountry.equals("CN")) {
                dateStr = monthStr + dayStr;
                bitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            } else {
                dateStr = monthStr.toUpperCase() + "." + dayStr;

                Typeface fontTypeface = FontCache.getTypeface(context, context.getResources().getString(R.string.date_font_type_3));
                bitPaint.setTypeface(fontTypeface);
            }
            bitPaint.setTextAlign(Paint.Align.CENTER);

            float textSize = context.getResources().getDimension(R.dimen.date_font_size_3);
            bitPaint.setTextSize(textSize);
            bitPaint.setColor(context.getResources().getColor(R.color.date_font_color_3));
            bitPaint.getTextBounds(dateStr, 0, dateStr.length(), rect);
            int dateX = left + bitW * 76 / MemberVariables.designWidth + ScreenUtils.dpToPx(20f);
            int dateY = top + bitH * 129 / MemberVariables.designHeight + rect.height() + ScreenUtils.dpToPx(5f);
            canvas.drawText(dateStr, dateX, dateY, bitPaint);
        }

        if (!TextUtils.isEmpty(dateWeekStr)) {
            // The week day text is the name of a string resource
            Field resIdField;
            int resId;
            // If no R.string field has the formatted name, NoSuchFieldException is caught and the
            // formatted weekday text is drawn unchanged.
            try {
                resIdField = R.string.class.getField(dateWeekStr);
                resId = resIdField.getInt(null);
                dateWeekStr = context.getResources().getString(resId);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }

            Typeface fontTypeface = FontCache.getTypeface(context, context.getResources().getString(R.string.week_font_type_3));
            bitPaint.setTypeface(fontTypeface);
            if (currentCountry.equals("CN")) {
                bitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            bitPaint.setTextAlign(Paint.Align.CENTER);

            float textSize = context.getResources().getDimension(R.dimen.week_font_size_3);
            bitPaint.setTextSize(textSize);
            bitPaint.setColor(context.getResources().getColor(R.color.week_font_color_3));
            bitPaint.getTextBounds(dateWeekStr, 0, dateWeekStr.length(), rect);
            int weekX = left + bitW * 260 / MemberVariables.designWidth + ScreenUtils.dpToPx(1f);
            int weekY = top + bitH * 217 / MemberVariables.designHeight + rect.height() + ScreenUtils.dpToPx(1f);
            canvas.drawText(dateWeekStr, weekX, weekY, bitPaint);
        }

        CurrentWeather currWeather = WeatherManager.getInstance(context).getCurrentWeather();
        if (currWeather != null) {
            // The icon resource is chosen from the condition text and weather id; the icon is then
            // scaled to half size and placed at 62% of the background's height.
            int res = WeatherIcons.getIconResource(currWeather.weather.currentCondition.getCondition(), currWeather.weather.currentCondition.getWeatherId());
            Bitmap weatherBMP = BitmapFactory.decodeResource(context.getResources(), res);
            int w = weatherBMP.getWidth();
            int h = weatherBMP.getHeight();
            Matrix matrix2 = new Matrix();
            matrix2.postScale(0.5f, 0.5f);
            weatherBMP = Bitmap.createBitmap(weatherBMP, 0, 0, w, h, matrix2, true);
            int iconX = left + bitW * 312 / MemberVariables.designWidth + ScreenUtils.dpToPx(3f);
            canvas.drawBitmap(weatherBMP, iconX, (int)(bitH * 62 / 100f) + top, bitPaint);

            String temperatureStr = "";
            String unitType = WeatherSettings.getTemperatureUnit(context.getContentResolver());
            WeatherSettings.getLocation(context.getContentResolver());
            // The stored unit letter decides the conversion (true when it equals "C") and is also
            // appended, so a converted value of 72 with unit F reads "72°F".
            int temp = WeatherSettings.convertTemperature((int)currWeather.weather.temperature.getTemp(), unitType.equals(MemberVariables.unitCelsius));
            temperatureStr = temp + "°" + unitType;

            if (!TextUtils.isEmpty(temperatureStr)) {
                Typeface fontTypeface = FontCache.getTypeface(context, context.getResources().getString(R.string.temp_font_type_3));
                bitPaint.setTypeface(fontTypeface);
                if (currentCountry.equals("CN")) {
                    bitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                }
                bitPaint.setTextAlign(Paint.Align.LEFT);

                float textSize = context.getResources().getDimension(R.dimen.temp_font_size_3);
                bitPaint.setTextSize(textSize);
                bitPaint.setColor(context.getResources().getColor(R.color.temp_font_color_3));
                bitPaint.getTextBounds(temperatureStr, 0, temperatureStr.length(), rect);
                int tempX = left + bitW * 312 / MemberVariables.designWidth + ScreenUtils.dpToPx(3f);
                int tempY = top + bitH * 416 / MemberVariables.designHeight + rect.height() + ScreenUtils.dpToPx(3f);
                canvas.drawText(temperatureStr, tempX, tempY, bitPaint);
            }
        } else {
            // With no cached weather, the text comes from loadState: FAILED or UNKOWN show the
            // no-data text, LOADDING shows the loading text and NOPROVIDER shows the no-location
            // text. SUCESSED leaves the string empty, so nothing visible is drawn.
            String textStr = "";
            Typeface fontTypeface = FontCache.getTypeface(context, context.getResources().getString(R.string.loading_font_type_3));
            bitPaint.setTypeface(fontTypeface);
            bitPaint.setTextAlign(Paint.Align.LEFT);

            float textSize = context.getResources().getDimension(R.dimen.loading_font_size_3);
            bitPaint.setTextSize(textSize);
            bitPaint.setColor(context.getResources().getColor(R.color.loading_font_color_3));
            if (MemberVariables.loadState == WeatherStatus.FAILED || MemberVariables.loadState == WeatherStatus.UNKOWN) {
                textStr = context.getResources().getString(R.string.weather_no_data_1);
            } else if (MemberVariables.loadState == WeatherStatus.LOADDING) {
                textStr = context.getResources().getString(R.string.text_loading);
            } else if (MemberVariables.loadState == WeatherStatus.NOPROVIDER) {
                textStr = context.getResources().getString(R.string.weather_no_location);
            }
            bitPaint.getTextBounds(textStr, 0, textStr.length(), rect);
            int textX = left + bitW * 312 / MemberVariables.designWidth + ScreenUtils.dpToPx(1f);
            int textY = top + bitH * 416 / MemberVariables.designHeight + rect.height() + ScreenUtils.dpToPx(5f);
            canvas.drawText(textStr, textX, textY, bitPaint);
        }
    }

    /**
     * Public setter that returns the stored value, so code outside this class can change the state
     * that drawContent shows.
     */
    public static WeatherStatus setLoadState(WeatherStatus status) {
        return MemberVariables.loadState = status;
    }

    /**
     * The LOADDING check blocks a second load while one is running. loadState is set before
     * buildViews because buildViews can reach refreshDateFormats, which calls loadWeather again;
     * the guard makes that nested call return at once. The views built here are not pushed.
     */
    public static void loadWeather(Context context) {
        if (MemberVariables.loadState != WeatherStatus.LOADDING) {
            MemberVariables.loadState = WeatherStatus.LOADDING;
            buildViews(context);

            PreferenceManager.getDefaultSharedPreferences(context);
            String selectedLocationKey = WeatherLocationPreference.getLocationKey(
                    WeatherSettings.getLocation(context.getContentResolver()));

            // An empty key means no saved city, so the device location is searched instead. Each
            // failure path (no provider, no client, or an exception) sets its state and redraws
            // with the matching message.
            if (TextUtils.isEmpty(selectedLocationKey)) {
                String provider = WeatherSettings.getLocationProvider(context);
                if (provider == null) {
                    MemberVariables.loadState = WeatherStatus.NOPROVIDER;
                    buildViews(context);
                    refreshWidget(context);
                } else {
                    WeatherClient client = WeatherManager.getInstance(context).getClient();
                    if (client != null) {
                        try {
                            // This only starts the search; loadState stays LOADDING here and the
                            // result goes to CityLocationListener.
                            client.searchCityByLocation(WeatherClient.createDefaultCriteria(), new CityLocationListener(context));
                        } catch (LocationProviderNotFoundException | SecurityException e) {
                            MemberVariables.loadState = WeatherStatus.FAILED;
                            pushViews(context, buildViews(context));
                        }
                    } else {
                        MemberVariables.loadState = WeatherStatus.FAILED;
                        pushViews(context, buildViews(context));
                    }
                }
            } else {
                queryWeather(context, selectedLocationKey);
            }
        }
    }

    /**
     * Writes into the shared config from WeatherManager, then requests current conditions and the
     * forecast with the same request. Results arrive in the two listeners, not in this method.
     */
    private static void queryWeather(Context context, String cityId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        WeatherClient client = WeatherManager.getInstance(context).getClient();

        WeatherConfig config = WeatherManager.getInstance(context).getConfig();
        config.ApiKey = "YOUR_API_KEY";
        prefs.getString(context.getString(R.string.pref_key_temp_unit), "F");

        // Sets up to 3 results and 3 forecast days in the imperial unit system;
        // updateWeatherConfig must run before the requests so that they use these values.
        config.maxResult = 3;
        config.numDays = 3;
        config.unitSystem = WeatherConfig.UNIT_SYSTEM.I;
        client.updateWeatherConfig(config);

        WeatherRequest req = new WeatherRequest(cityId);
        client.getCurrentCondition(req, new CurrentWeatherListener(context));
        client.getForecastWeather(req, new ForecastListener(context));
    }

    /**
     * Addresses the provider by component, so every placed instance receives the same RemoteViews.
     */
    private static void pushViews(Context context, RemoteViews remoteViews) {
        ComponentName watchWidget = new ComponentName(context, ClockWeatherWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(watchWidget, remoteViews);
    }

    /**
     * Tapping the weather area opens WeatherActivity, with request code 0 and no flags.
     */
    private static PendingIntent createClickIntent(Context context) {
        Intent intent = new Intent(context, WeatherActivity.class);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

}
