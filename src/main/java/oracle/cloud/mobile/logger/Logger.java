/*
 * Static logging facade over Android's Log. It writes every entry under one shared tag, prefixing
 * the message with the caller's class name. A global flag, on by default, gates the debug, warn
 * and error levels; info writes without checking it. A separate HTTP flag is only stored here, and
 * callers read it to decide whether to log request and response details.
 */
package oracle.cloud.mobile.logger;

import android.util.Log;

/**
 * Logger
 * Basic logging utility.
 *
 */
public class Logger {
    private static String mAppLogTag = "OmcClient";
    private static boolean mLogEnabled = true;
    private static boolean mLogHTTPEnabled = true;

    /**
     * Debug level log
     *
     * @param FQCN    Name of class.
     */
    public static void debug(String FQCN, String message) {
        if (isLogEnabled()) {
            Log.d(mAppLogTag, FQCN + " : " + message);
        }
    }

    /**
     * Info level log
     *
     * @param FQCN    Name of class.
     */
    public static void info(String FQCN, String message) {
        Log.i(mAppLogTag, FQCN + " : " + message);
    }

    /**
     * Error level log
     *
     * @param FQCN  Name of class.
     */
    public static void error(String FQCN, String error) {
        if (isLogEnabled()) {
            Log.e(mAppLogTag, FQCN + " : " + error);
        }

    }

    /**
     * Error level log
     *
     * @param FQCN    Name of class.
     */
    public static void error(String FQCN, String error, Throwable t) {
        if (isLogEnabled()) {
            Log.e(mAppLogTag, FQCN + " : " + error, t);
        }

    }

    public static void warn(String FQCN, String message) {
        if (isLogEnabled()) {
            Log.w(mAppLogTag, FQCN + " : " + message);
        }
    }

    private static String formatMessage(String FQCN, String message) {
        // Names longer than 20 characters keep only their first 20. For example, a 26-letter
        // alphabet name becomes "[ABCDEFGHIJKLMNOPQRST]" followed by the message.
        if (FQCN.length() > 20) {
            FQCN = FQCN.substring(0, 20);
        }
        return "[" + FQCN + "]" + message;
    }

    public static boolean isLogEnabled() {
        return mLogEnabled;
    }

    /**
     * Process-wide: MobileBackend sets both flags from its configuration, which affects every
     * caller.
     */
    public static void enableLog() {
        Logger.mLogEnabled = true;
    }

    public static void disableLog() {
        Logger.mLogEnabled = false;
    }

    public static boolean isHTTTPLogEnabled() {
        return mLogHTTPEnabled;
    }

    public static void enableHTTPLog() {
        Logger.mLogHTTPEnabled = true;
    }

    public static void disableHTTPLog() {
        Logger.mLogHTTPEnabled = false;
    }
}
