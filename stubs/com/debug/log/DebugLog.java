/*
 * Stand-in for the outside debug-log library: the app's debug switch and error log. It answers
 * from the app's debuggable flag.
 */
package com.debug.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public final class DebugLog {

    private static boolean enabled = false;

    private DebugLog() {
    }

    public static void init(Context context) {
        enabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
