// Stand-in for the App Center Crashes service, which no reachable registry serves; written from this app's callers.
package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.AppCenterFuture;

/** The Crashes service: keeps the listener and the user's answer; no crash is reported. */
public final class Crashes {

    /** The listener set with b(a), or null. */
    public static a listener;

    /** The user's last answer: 0 send, 1 don't send, 2 always send; -1 until given. */
    public static int answer = -1;

    private Crashes() {
    }

    /** Sets the listener. */
    public static void b(a crashesListener) {
        listener = crashesListener;
    }

    /** The user's answer to the send-crash question. */
    public static void b(int userConfirmation) {
        answer = userConfirmation;
    }

    /** Whether the app crashed in the last session (never, here). */
    public static AppCenterFuture<Boolean> o() {
        return new AppCenterFuture<>(false);
    }

    /** The last session's crash report (none, here). */
    public static AppCenterFuture<com.microsoft.appcenter.crashes.g.a> n() {
        return new AppCenterFuture<>(null);
    }
}
