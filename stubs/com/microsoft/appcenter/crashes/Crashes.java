// Plain stand-in for the App Center Crashes service (crash reporting and analytics for App Center's service, which is not had here); written from this app's callers.
package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.crashes.model.ErrorReport;
import com.microsoft.appcenter.utils.async.AppCenterFuture;

/** The Crashes service: keeps the listener and the user's answer; no crash is reported. */
public final class Crashes {

    /** The user's answers to the send-crash question. */
    public static final int SEND = 0;
    public static final int DONT_SEND = 1;
    public static final int ALWAYS_SEND = 2;

    /** The listener set with setListener, or null. */
    public static AbstractCrashesListener listener;

    /** The user's last answer: SEND, DONT_SEND or ALWAYS_SEND; -1 until given. */
    public static int answer = -1;

    private Crashes() {
    }

    /** Sets the listener. */
    public static void setListener(AbstractCrashesListener crashesListener) {
        listener = crashesListener;
    }

    /** The user's answer to the send-crash question. */
    public static void notifyUserConfirmation(int userConfirmation) {
        answer = userConfirmation;
    }

    /** Whether the app crashed in the last session (never, here). */
    public static AppCenterFuture<Boolean> hasCrashedInLastSession() {
        return new AppCenterFuture<>(false);
    }

    /** The last session's crash report (none, here). */
    public static AppCenterFuture<ErrorReport> getLastSessionCrashReport() {
        return new AppCenterFuture<>(null);
    }
}
