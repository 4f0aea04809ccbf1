package io.lansatix.vpnclient.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The background agent's service. The app only stops it on exit.
 */
public class BagentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
