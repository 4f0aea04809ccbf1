/*
 * Sets up settings and file logging when the process starts, before any activity is created.
 */
package io.lansatix.vpnclient.core;

import android.app.Application;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Resets the settings singleton so that the next getInstance reads from this context.
        AppSettings.init(this);
        FileLogger.init(this);
    }
}
