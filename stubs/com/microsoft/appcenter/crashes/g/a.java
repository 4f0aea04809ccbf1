// Stand-in for the App Center Crashes error report, which no reachable registry serves; written from this app's callers.
package com.microsoft.appcenter.crashes.g;

/** A crash report: its id and throwable. */
public class a {

    private final String id;
    private final Throwable throwable;

    public a(String id, Throwable throwable) {
        this.id = id;
        this.throwable = throwable;
    }

    /** The report's id. */
    public String a() {
        return id;
    }

    /** The throwable, or null. */
    public Throwable b() {
        return throwable;
    }
}
