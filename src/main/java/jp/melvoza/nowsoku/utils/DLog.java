/*
 * A logging wrapper prefixes each message with the calling file name and line number before
 * passing it to android.util.Log.println. The d, e, i, v and w methods check isLoggable, which
 * returns false, so they emit nothing. critical always logs at ERROR.
 */
package jp.melvoza.nowsoku.utils;

import android.util.Log;

import java.util.Formatter;

public final class DLog {
    /**
     * These values match android.util.Log's VERBOSE to ERROR priorities (2 to 6), so they can be
     * passed straight to Log.println.
     */
    public final static int VERBOSE = 0x02;
    public final static int DEBUG = 0x03;
    public final static int INFO = 0x04;
    public final static int WARN = 0x05;
    public final static int ERROR = 0x06;

    private static boolean isLoggable() {
        // This is fixed at false, so only critical reaches the log.
        return false;
    }

    private static void log(int level, String tag, String msg) {
        Throwable t = new Throwable();
        StackTraceElement[] stacks = t.getStackTrace();
        // Index 0 is log itself, index 1 is the public wrapper such as critical, and index 2 is
        // that wrapper's caller. Adding another call layer would shift this index.
        StackTraceElement stack = stacks[2];

        String logmsg = "[" + stack.getFileName() + ":" +
                stack.getLineNumber() + "]" + msg;

        Log.println(level, tag, logmsg);
    }

    private static void log(int level, String tag, String format, Object ...args) {
        Throwable t = new Throwable();
        StackTraceElement[] stacks = t.getStackTrace();
        StackTraceElement stack = stacks[2];

        StringBuilder log = new StringBuilder();
        log.append("[");
        log.append(stack.getFileName());
        log.append(":");
        log.append(stack.getLineNumber());
        log.append("]");
        // The Formatter appends into the same StringBuilder after the prefix. For example, "n=%d"
        // with 5 called from Foo.java gives "[Foo.java:N]n=5". A bad format throws
        // IllegalFormatException to the caller.
        Formatter formatter = new Formatter(log);
        formatter.format(format, args);

        Log.println(level, tag, log.toString());

        // Closing the Formatter after println does not affect the text already built.
        formatter.close();
    }

    public static void println(int priority, String tag, String msg) {
    }

    public static void critical(String tag, String msg) {
        log(ERROR, tag, msg);
    }

    public static void critical(String tag, String format, Object ...args) {
        // args is passed on as the same Object[], so its elements are not wrapped a second time.
        log(ERROR, tag, format, args);
    }

    public static void d(String tag, String msg) {
        if (isLoggable()) {
            log(DEBUG, tag, msg);
        }
    }

    public static void d(String tag, String format, Object ...args) {
        if (isLoggable()) {
            log(DEBUG, tag, format, args);
        }
    }

    public static void e(String tag, String msg) {
        if (isLoggable()) {
            log(ERROR, tag, msg);
        }
    }

    public static void e(String tag, String format, Object ...args) {
        if (isLoggable()) {
            log(ERROR, tag, format, args);
        }
    }

    public static void i(String tag, String msg) {
        if (isLoggable()) {
            log(INFO, tag, msg);
        }
    }

    public static void i(String tag, String format, Object ...args) {
        if (isLoggable()) {
            log(INFO, tag, format, args);
        }
    }

    public static void v(String tag, String msg) {
        if (isLoggable()) {
            log(VERBOSE, tag, msg);
        }
    }

    public static void v(String tag, String format, Object ...args) {
        if (isLoggable()) {
            log(VERBOSE, tag, format, args);
        }
    }

    public static void w(String tag, String msg) {
        if (isLoggable()) {
            log(WARN, tag, msg);
        }
    }

    public static void w(String tag, String format, Object ...args) {
        if (isLoggable()) {
            log(WARN, tag, format, args);
        }
    }

    private DLog() {
    }
}
