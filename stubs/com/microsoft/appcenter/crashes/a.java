// Stand-in for the App Center Crashes listener base (AbstractCrashesListener), which no reachable registry serves; written from this app's callers.
package com.microsoft.appcenter.crashes;

/** Crashes listener; every method does nothing by default. */
public abstract class a {

    /** Whether to wait for the user's answer (given through Crashes.b(int)). */
    public boolean a() {
        return false;
    }

    /** Attachments for a report. */
    public Iterable<com.microsoft.appcenter.crashes.f.a.b> b(com.microsoft.appcenter.crashes.g.a report) {
        return null;
    }

    /** Before a report is sent. */
    public void c(com.microsoft.appcenter.crashes.g.a report) {
    }

    /** A report was sent. */
    public void d(com.microsoft.appcenter.crashes.g.a report) {
    }

    /** Sending a report failed. */
    public void a(com.microsoft.appcenter.crashes.g.a report, Exception e) {
    }
}
