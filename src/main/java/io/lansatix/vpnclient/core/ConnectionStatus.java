/*
 * Turns the engine's status texts into a small state number and keeps the last accepted message.
 * The caller feeds each text to parse and reads the result or the getters. Unknown names and texts
 * without a separator are ignored, so one stray line does not reset a connected state.
 */
package io.lansatix.vpnclient.core;

import java.util.Arrays;
import java.util.List;

/**
 * Keeps the VPN state from the engine's "state|description" texts: 0 disconnected, 1 connected,
 * 2 starting. Any other text leaves the kept state and message as they are.
 */
public class ConnectionStatus {
    /**
     * Names that mean the tunnel is down, including a failed login and no network.
     */
    private static final List<String> DISCONNECTED = Arrays.asList(
            "NOPROCESS", "EXITING", "DISCONNECTED", "AUTH_FAILED", "NONETWORK");
    /**
     * Names reported while a connection is being set up; any of them maps to state 2.
     */
    private static final List<String> STARTING = Arrays.asList(
            "CONNECTING", "WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP", "ADD_ROUTES", "RECONNECTING",
            "RESOLVE", "TCP_CONNECT", "VPN_GENERATE_CONFIG");

    private int state = 0;
    private String message = "";

    /**
     * Splits at the first bar: CONNECTED|SUCCESS gives state 1 and message SUCCESS, and a|b|c
     * would keep b|c as the message. FOO|x returns the old state unchanged. A null text throws.
     */
    public int parse(String text) {
        int separator = text.indexOf('|');
        if (separator < 0) {
            return state;
        }
        String name = text.substring(0, separator);
        if (DISCONNECTED.contains(name)) {
            state = 0;
        } else if (name.equals("CONNECTED")) {
            state = 1;
        } else if (STARTING.contains(name)) {
            state = 2;
        } else {
            return state;
        }
        // The message is updated only after the name matched, so ignored texts keep the previous
        // message.
        message = text.substring(separator + 1);
        return state;
    }

    public int getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }
}
