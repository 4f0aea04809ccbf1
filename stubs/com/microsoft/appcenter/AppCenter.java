// Plain stand-in for the App Center SDK's entry point (crash reporting and analytics for App Center's service, which is not had here); written from this app's callers.
package com.microsoft.appcenter;

import android.app.Application;
import android.util.Log;

import java.util.Arrays;

/** Keeps the log level and logs the start; nothing is sent anywhere. */
public final class AppCenter {

    public static int logLevel = Log.ASSERT;

    private AppCenter() {
    }

    /** Sets the log level. */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /** Starts the given services (here: only logged). */
    public static void start(Application application, String appSecret, Class<?>... services) {
        Log.i("AppCenter", "start (stand-in, nothing is sent): " + Arrays.toString(services));
    }
}
