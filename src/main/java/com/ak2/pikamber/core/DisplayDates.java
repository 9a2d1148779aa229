/*
 * Formats epoch-millisecond times with the numeric pattern dd.MM.yy HH:mm, in a given zone or in
 * the system default.
 */
package com.ak2.pikamber.core;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class DisplayDates {
    private static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("dd.MM.yy HH:mm", Locale.ROOT);

    private DisplayDates() { }

    /** Formats an epoch-millisecond timestamp in the system default time zone. */
    public static String dateTime(long millis) {
        return dateTime(millis, ZoneId.systemDefault());
    }

    public static String dateTime(long millis, ZoneId zone) {
        // Zero and negative values mean no time is known and give a fixed text instead of a date
        // near the epoch.
        return millis > 0
                ? DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(zone))
                : "Datum nije dostupan";
    }
}
