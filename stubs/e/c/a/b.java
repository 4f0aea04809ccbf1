// Stand-in for the App Center SDK entry point (AppCenter), which no reachable registry serves; written from this app's callers.
package e.c.a;

import android.app.Application;
import android.util.Log;

import java.util.Arrays;

/** Keeps the log level and logs the start; nothing is sent anywhere. */
public final class b {

    public static int logLevel = Log.ASSERT;

    private b() {
    }

    /** Sets the log level. */
    public static void b(int level) {
        logLevel = level;
    }

    /** Starts the given services (here: only logged). */
    public static void b(Application application, String appSecret, Class<?>... services) {
        Log.i("AppCenter", "start (stand-in, nothing is sent): " + Arrays.toString(services));
    }
}
