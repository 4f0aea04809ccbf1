/*
 * Sends the engine's log calls to FileLogger under the tag AppLog, and marks errors with an ERROR:
 * prefix.
 */
package de.blinkt.openvpn.core;

import io.lansatix.vpnclient.core.FileLogger;

public class AppLog {

    public static void info(String message) {
        FileLogger.log("AppLog", message);
    }

    public static void error(String message) {
        FileLogger.log("AppLog", "ERROR: " + message);
    }
}
