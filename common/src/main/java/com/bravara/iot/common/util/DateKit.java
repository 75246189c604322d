/*
 * Formats the current local time as year-month-day and 24-hour hours:minutes:seconds. It uses one
 * shared DateTimeFormatter, which is immutable, so concurrent calls can share it.
 */
package com.bravara.iot.common.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateKit {
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The current date and time, e.g. 2024-01-02 03:04:05.
     */
    public static String now() {
        return LocalDateTime.now().format(DATE_TIME);
    }
}
