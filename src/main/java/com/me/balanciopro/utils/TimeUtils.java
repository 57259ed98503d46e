package com.me.balanciopro.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. Server timestamps are UTC, either ISO ("2024-03-05T10:20:30.000000Z") or
 * "yyyy-MM-dd HH:mm:ss"; dates sent to the server are local "yyyy-MM-dd HH:mm:ss".
 */
public class TimeUtils {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Relative text such as "just now", "5 minutes ago" or "3 days ago"; input that cannot be
     * parsed is returned unchanged.
     */
    public static String timeAgo(String utcDateTime) {
        // Example: 90 minutes ago gives seconds = 5400, minutes = 90, hours = 1, which reads "1
        // hour ago".
        Date date = parseUtc(utcDateTime);
        if (date == null) return utcDateTime;

        long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
        // A time slightly ahead of the device clock also reads as "just now".
        if (seconds < 60) return "just now";
        long minutes = seconds / 60;
        if (minutes < 60) return plural(minutes, "minute");
        long hours = minutes / 60;
        if (hours < 24) return plural(hours, "hour");
        long days = hours / 24;
        if (days < 7) return plural(days, "day");
        // Whole division: 29 days gives "4 weeks ago", 45 days "1 month ago", 364 days "12 months
        // ago" and 400 days "1 year ago".
        if (days < 30) return plural(days / 7, "week");
        if (days < 365) return plural(days / 30, "month");
        return plural(days / 365, "year");
    }

    /**
     * timeAgo for an ISO timestamp with a "T" between date and time.
     */
    public static String timeAgoT(String isoDateTime) {
        // parseUtc already turns the "T" into a space, so this gives exactly what timeAgo gives.
        return timeAgo(isoDateTime);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" in UTC to the same pattern in the device's time zone; input that
     * cannot be parsed is returned unchanged.
     */
    public static String convertUtcToLocal(String utcDateTime) {
        Date date = parseUtc(utcDateTime);
        if (date == null) return utcDateTime;
        // The Date is an instant, and formatting without setting a zone uses the device's time
        // zone.
        return new SimpleDateFormat(PATTERN, Locale.getDefault()).format(date);
    }

    public static String getFormattedDateOneYearAgo() {
        Calendar calendar = Calendar.getInstance();
        // Uses the same local wall time one year earlier. Calendar clamps a day that the earlier
        // year lacks to the last day of that month.
        calendar.add(Calendar.YEAR, -1);
        return new SimpleDateFormat(PATTERN, Locale.getDefault()).format(calendar.getTime());
    }

    public static String getFormattedDateNow() {
        return new SimpleDateFormat(PATTERN, Locale.getDefault()).format(new Date());
    }

    private static String plural(long count, String unit) {
        // count is never 0 here, because each unit is reached only once a whole one has passed.
        // Example: "1 day ago", but "2 days ago".
        return count + " " + unit + (count == 1 ? "" : "s") + " ago";
    }

    /**
     * Reads the first 19 characters after the "T" becomes a space, so fractions and a trailing
     * "Z" are ignored; the time is taken as UTC.
     */
    private static Date parseUtc(String dateTime) {
        if (dateTime == null) return null;
        // Surrounding spaces are trimmed first so the 19-character cut starts at the year.
        String normalized = dateTime.trim().replace('T', ' ');
        // 19 characters, the width of the pattern. An ISO value with microseconds and "Z" is 27
        // characters and is cut to 19. Shorter input is kept whole and fails to parse.
        if (normalized.length() > PATTERN.length()) normalized = normalized.substring(0, PATTERN.length());
        // A new instance on every call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
        // Any offset after the seconds has already been cut off, so the wall time is always read
        // as UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing, so month 13 or hour 25 fails instead of rolling over into the next unit.
        format.setLenient(false);
        try {
            return format.parse(normalized);
        } catch (ParseException e) {
            return null;
        }
    }
}
