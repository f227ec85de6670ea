package com.draledex.lib.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The server's dates are ISO texts in UTC with milliseconds, e.g. "2026-03-01T10:00:00.000Z";
 * timestamps are milliseconds since the epoch, as text.
 */
public class UtilDate {

    private static final String ISO_SERVER = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String DISPLAY = "dd/MM/yyyy HH:mm";

    private UtilDate() {
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat(ISO_SERVER, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * "0" when the text is not in the server's form.
     */
    public static String getTimeStampStringFromIsoServer(String isoDate, Context context) {
        try {
            return String.valueOf(isoFormat().parse(isoDate).getTime());
        } catch (ParseException | NullPointerException e) {
            return "0";
        }
    }

    public static String getIsoForApiFromTimeStamp(String timeStamp, Context context) {
        return isoFormat().format(new Date(Long.parseLong(timeStamp)));
    }

    /**
     * In the device's time zone, e.g. "01/03/2026 11:00".
     */
    public static String getFormattedDate(Long timeStamp, Context context) {
        return new SimpleDateFormat(DISPLAY, Locale.FRANCE).format(new Date(timeStamp));
    }
}
