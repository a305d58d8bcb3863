package com.lanvora.crm.atracker.miscellaneous;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static date formatting helpers. SimpleDateFormat is not thread safe, so each call makes its own.
 */
public final class DateTimeUtils {
    /**
     * Parsing and formatting share this pattern; Z writes the offset without a colon, e.g. +0200.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * XXX writes the offset with a colon, e.g. +02:00, in the device's default time zone.
     */
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
    /**
     * The Z here is a literal letter, so this is right only because normalizedToUtcDateString sets
     * the zone to UTC.
     */
    private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * No colons, so the text can be used in a file name.
     */
    private static final String FILE_NAME_FORMAT = "yyyy-MM-dd_HH-mm-ss";

    private DateTimeUtils() {
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * Only text in DATE_FORMAT is accepted; anything else throws ParseException.
     */
    public static Date dateFromString(String date) throws ParseException {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
    }

    /**
     * With minute resolution, a span shorter than a minute still reads in minutes, not seconds.
     */
    public static String formatDateAsTimeAgo(long millis) {
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Negative months go back. Calendar clamps the day, so day 31 plus one month into a 30-day
     * month gives day 30.
     */
    public static Date addMonths(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    public static String normalizedToUtcDateString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT, Locale.US);
        // Without this the local time would be printed with a Z suffix.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static String ISOStringFromDate(Date date) {
        return new SimpleDateFormat(ISO_FORMAT, Locale.US).format(date);
    }

    public static String formatDateForFileName(Date date) {
        return new SimpleDateFormat(FILE_NAME_FORMAT, Locale.US).format(date);
    }
}
