package com.amazon.assetsync.handler.infra.db.converter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Converts between Date and the text stored in the createdDate column. Both directions use the
 * same pattern so a stored value parses back.
 */
public class TimeStampConverter {

    public static Date fromTimestamp(String dateStamp) {
        /**
         * Parses the String value to convert it Date type.
         * A null value gives a null Date.
         * @param dateStamp
         * @return Date
         */
        if (dateStamp == null) {
            return null;
        }
        try {
            // A new formatter on each call, because SimpleDateFormat is not safe to share across
            // threads.
            DateFormat df = getDateFormater();
            return df.parse(dateStamp);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unable to parse DateStamp" + dateStamp);
        }
    }

    public static String dateToTimestamp(Date date) {
        /**
         * Converts the Date object to String representation.
         * @param date
         * @return String
         */
        DateFormat df = getDateFormater();
        return date == null ? null : df.format(date);
    }

    /**
     * Method to get the DateFormat
     * @return DateFormat
     */
    static DateFormat getDateFormater() {
        // Millisecond precision and a 24-hour clock.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        TimeZone timeZone = TimeZone.getTimeZone(String.valueOf(TimeZone.getDefault()));
        df.setTimeZone(timeZone);
        return df;
    }
}
