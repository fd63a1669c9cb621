/*
 * Wraps android.util.Log at info, debug, warn and error levels. The shorter overload at each level
 * passes a null throwable to the full one, and every message goes through formatMessage first, so
 * each log line ends with the calling thread's id.
 */
package com.drarotec.verbanr.util;

import android.util.Log;

import java.util.Locale;

public class VerbAnrLog {
    public static void info(String tag, String message, Object... args) {
        VerbAnrLog.info(tag, message, null, args);
    }

    public static void info(String tag, String message, Throwable throwable, Object... args) {
        Log.i(tag, formatMessage(message, args), throwable);
    }

    public static void debug(String tag, String message, Object... args) {
        VerbAnrLog.debug(tag, message, null, args);
    }

    public static void debug(String tag, String message, Throwable throwable, Object... args) {
        Log.d(tag, formatMessage(message, args), throwable);
    }

    public static void warn(String tag, String message, Object... args) {
        VerbAnrLog.warn(tag, message, null, args);
    }

    public static void warn(String tag, String message, Throwable throwable, Object... args) {
        Log.w(tag, formatMessage(message, args), throwable);
    }

    public static void error(String tag, String message, Object... args) {
        VerbAnrLog.error(tag, message, null, args);
    }

    public static void error(String tag, String message, Throwable throwable, Object... args) {
        Log.e(tag, formatMessage(message, args), throwable);
    }

    /**
     * Runs String.format only when arguments are given, so a message with a literal % and no
     * arguments is logged unchanged. With Locale.ENGLISH, ("took %d ms", 5) becomes "took 5 ms",
     * and the id of the calling thread is then appended, for example "took 5 ms threadId: 12".
     */
    public static String formatMessage(String message, Object... args) {
        if (args != null && args.length > 0) {
            message = String.format(Locale.ENGLISH, message, args);
        }
        message = message + " threadId: " + Thread.currentThread().getId();
        return message;
    }
}
