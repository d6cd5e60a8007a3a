package com.zalletro.sensitivusgauge.util;

import java.util.Locale;

/**
 * Formats a duration in seconds as hours, minutes and seconds: 3725 gives "1:02:05".
 */
public final class DurationFormat {
    private DurationFormat() {
    }

    public static String format(int seconds) {
        return String.format(Locale.getDefault(), "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
