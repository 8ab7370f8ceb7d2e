package com.telrovia.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File names for the app's exports and short display strings.
 */
public class FileNameUtil {

    /**
     * A file name without extension from the current time, e.g. "N20240131_154502".
     */
    public static String generateFileBaseName() {
        return "N" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * The text cut to at most maxLength characters, the last three of them "..." when it is cut.
     */
    public static String shorten(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength - 3) + "...";
    }
}
