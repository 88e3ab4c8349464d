/*
 * Writes Android log entries under one shared tag, with the caller's tag in brackets at the start
 * of each message. The w and e methods also report the message to the SDK's analytics as an
 * exception on the global tracker, reached through SDK.getInstance().getAnalytics(). The _RAW
 * variants only write to the log and never touch the SDK instance.
 */
package com.norrara.sdk.log;

import android.util.Log;

import com.norrara.sdk.SDK;
import com.norrara.sdk.analytics.AnalyticsManager;

public class LogF {

    /**
     * Every entry goes to logcat under this tag, so the per-class tag appears only inside the
     * message text.
     */
    public static final String GLOBAL_TAG = "FA.SDK";

    public static void i(String TAG, String msg) {
        Log.i(GLOBAL_TAG, buildMsg(TAG, msg));
    }

    public static void w(String TAG, String msg) {
        Log.w(GLOBAL_TAG, buildMsg(TAG, msg));
        trackException(TAG, msg);
    }

    public static void w(String TAG, String msg, Throwable throwable) {
        Log.w(GLOBAL_TAG, buildMsg(TAG, msg), throwable);
        trackException(TAG, msg, throwable);
    }

    public static void e(String TAG, String msg) {
        Log.e(GLOBAL_TAG, buildMsg(TAG, msg));
        trackException(TAG, msg);
    }

    public static void e(String TAG, String msg, Throwable throwable) {
        Log.e(GLOBAL_TAG, buildMsg(TAG, msg), throwable);
        trackException(TAG, msg, throwable);
    }

    /**
     * Example: TAG "Net" and msg "timeout" give "[Net] timeout".
     */
    private static String buildMsg(String TAG, String msg) {
        return "[" + TAG + "] " + msg;
    }

    /**
     * Only the throwable's localized message is appended to the reported text, for example "[Net]
     * timeout: Connection reset"; the stack trace goes only to logcat.
     */
    private static void trackException(String TAG, String msg, Throwable throwable) {
        SDK.getInstance()
                .getAnalytics()
                .trackException(AnalyticsManager.Trackers.GLOBAL_TRACKER, buildMsg(TAG, msg) + ": " + throwable
                        .getLocalizedMessage(), false);
    }

    private static void trackException(String TAG, String msg) {
        SDK.getInstance()
                .getAnalytics()
                .trackException(AnalyticsManager.Trackers.GLOBAL_TRACKER, buildMsg(TAG, msg), false);
    }

    /**
     * Same output as w, but nothing is sent to analytics.
     */
    public static void w_RAW(String TAG, String msg) {
        Log.w(GLOBAL_TAG, buildMsg(TAG, msg));
    }

    public static void w_RAW(String TAG, String msg, Throwable throwable) {
        Log.w(GLOBAL_TAG, buildMsg(TAG, msg), throwable);
    }

    public static void e_RAW(String TAG, String msg) {
        Log.e(GLOBAL_TAG, buildMsg(TAG, msg));
    }

    public static void e_RAW(String TAG, String msg, Throwable throwable) {
        Log.e(GLOBAL_TAG, buildMsg(TAG, msg), throwable);
    }
}
