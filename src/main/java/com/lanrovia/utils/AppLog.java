/*
 * Formats and writes messages to android.util.Log at debug, info, warn and error levels. Each
 * method formats with String.format only when at least one argument is passed, and logs the raw
 * message if formatting throws. The four level methods drop a null message, and errorWithCause
 * also passes a Throwable so Log records its stack trace.
 */
package com.lanrovia.utils;

import android.util.Log;

public class AppLog {

    public static void debug(String tag, String message, Object... args) {
        if (message == null) {
            return;
        }

        // With no arguments the message is logged verbatim, so a literal '%' in it is never read
        // as a format specifier.
        if (args != null && args.length >= 1) {
            try {
                Log.d(tag, String.format(message, args));
            }
            catch (Exception ex) {
                Log.d(tag, message);
            }
            return;
        }

        Log.d(tag, message);
    }

    public static void info(String tag, String message, Object... args) {
        if (message == null) {
            return;
        }

        if (args != null && args.length >= 1) {
            try {
                Log.i(tag, String.format(message, args));
            }
            catch (Exception ex) {
                Log.i(tag, message);
            }
            return;
        }

        Log.i(tag, message);
    }

    public static void warn(String tag, String message, Object... args) {
        if (message == null) {
            return;
        }

        if (args != null && args.length >= 1) {
            try {
                Log.w(tag, String.format(message, args));
            }
            catch (Exception ex) {
                Log.w(tag, message);
            }
            return;
        }

        Log.w(tag, message);
    }

    public static void error(String tag, String message, Object... args) {
        if (message == null) {
            return;
        }

        if (args != null && args.length >= 1) {
            try {
                Log.e(tag, String.format(message, args));
            }
            catch (Exception ex) {
                Log.e(tag, message);
            }
            return;
        }

        Log.e(tag, message);
    }

    public static void errorWithCause(String tag, Throwable cause, String message, Object... args) {
        if (args != null && args.length >= 1) {
            try {
                Log.e(tag, String.format(message, args), cause);
            }
            catch (Exception ex) {
                Log.e(tag, message, cause);
            }
            return;
        }

        Log.e(tag, message, cause);
    }

}
