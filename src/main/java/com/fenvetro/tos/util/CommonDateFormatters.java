package com.fenvetro.tos.util;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

/**
 * Date formats shared by the client, in the server zone.
 */
public final class CommonDateFormatters {

    private static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(TimeDef.SERVER.getZoneId());

    private CommonDateFormatters() {
    }

    public static String formatDateTime(long millis) {
        return DATE_TIME.format(Instant.ofEpochMilli(millis));
    }
}
