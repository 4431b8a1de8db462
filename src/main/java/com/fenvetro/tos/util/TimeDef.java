/*
 * Names the zones the client uses; SERVER is fixed at UTC, and CommonDateFormatters formats dates
 * in it.
 */
package com.fenvetro.tos.util;

import java.time.ZoneId;
import java.time.ZoneOffset;

/**
 * Time zones the client works with.
 */
public enum TimeDef {
    SERVER(ZoneOffset.UTC);

    private final ZoneId zoneId;

    TimeDef(ZoneId zoneId) {
        this.zoneId = zoneId;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }
}
