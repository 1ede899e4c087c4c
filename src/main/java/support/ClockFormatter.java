/*
 * Holds one shared set of date patterns and the texts last formatted from them. Callers set
 * patterns, call update to format the present moment, then read the results through the getters.
 * Every getter returns null until update has run once. The values stay unchanged until the next
 * update, so all of them describe the same instant.
 */
package support;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the current time with the patterns the widget sets. One instance is shared.
 */
public class ClockFormatter {

    private static final ClockFormatter instance = new ClockFormatter();

    private String hourPattern = "HH";
    private String minutePattern = "mm";
    private String monthPattern = "MMM";
    private String dayPattern = "dd";
    private String yearPattern = "yyyy";
    private String weekPattern = "EEEE";
    /**
     * Captured once, when the shared instance is built. Unlike the other fields, update does not
     * read the default locale again for the weekday.
     */
    private Locale weekLocale = Locale.getDefault();

    private String hour, minute, amPm, month, day, year, weekDay;

    public static ClockFormatter getInstance() {
        return instance;
    }

    public void setTimePattern(String hourPattern, String minutePattern) {
        this.hourPattern = hourPattern;
        this.minutePattern = minutePattern;
    }

    public void setDatePattern(String monthPattern, String dayPattern, String yearPattern) {
        this.monthPattern = monthPattern;
        this.dayPattern = dayPattern;
        this.yearPattern = yearPattern;
    }

    public void setWeekPattern(String weekPattern, Locale weekLocale) {
        this.weekPattern = weekPattern;
        this.weekLocale = weekLocale;
    }

    /**
     * Formats the current time. The formats are made anew each time, so a changed time zone shows.
     */
    public void update(Context context) {
        // A single Date serves every field, so the hour and minute cannot fall on opposite sides
        // of a minute boundary.
        Date now = new Date();
        Locale locale = Locale.getDefault();
        hour = format(hourPattern, locale, now);
        minute = format(minutePattern, locale, now);
        // The AM/PM marker always uses the fixed pattern a, whatever the hour pattern is; callers
        // decide whether to show it.
        amPm = format("a", locale, now);
        month = format(monthPattern, locale, now);
        day = format(dayPattern, locale, now);
        year = format(yearPattern, locale, now);
        weekDay = format(weekPattern, weekLocale, now);
    }

    private static String format(String pattern, Locale locale, Date date) {
        return new SimpleDateFormat(pattern, locale).format(date);
    }

    public String getHour() {
        return hour;
    }

    public String getMinute() {
        return minute;
    }

    public String getAmPm() {
        return amPm;
    }

    public String getMonth() {
        return month;
    }

    public String getDay() {
        return day;
    }

    public String getYear() {
        return year;
    }

    public String getWeekDay() {
        return weekDay;
    }
}
