package com.solvelia.android.library.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 dates in UTC with milliseconds, e.g. "2024-05-01T03:04:05.678Z", the form the API
 * server reads and the form kept in the cache.
 */
public class DateUtils {

    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public static String dateToIsoString(Date date) {
        return isoFormat().format(date);
    }

    public static Date getDateFromIsoString(String isoString) throws ParseException {
        return isoFormat().parse(isoString);
    }

    /**
     * A new format per call, since SimpleDateFormat is not thread-safe.
     */
    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat(ISO_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
