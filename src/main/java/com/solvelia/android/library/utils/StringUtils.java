package com.solvelia.android.library.utils;

import java.util.Locale;

public class StringUtils {

    /**
     * Upper-cases the first character and lower-cases the rest: "GETLAUNCHNOTIFICATION" gives
     * "Getlaunchnotification". An empty string throws StringIndexOutOfBoundsException.
     */
    public static String toCamelCase(String str) {
        return str.substring(0, 1).toUpperCase(Locale.US) + str.substring(1).toLowerCase(Locale.US);
    }
}
