// Plain stand-in for the App Center Crashes error report (crash reporting and analytics for App Center's service, which is not had here); written from this app's callers.
package com.microsoft.appcenter.crashes.model;

/** A crash report: its id and throwable. */
public class ErrorReport {

    private final String id;
    private final Throwable throwable;

    public ErrorReport(String id, Throwable throwable) {
        this.id = id;
        this.throwable = throwable;
    }

    /** The report's id. */
    public String getId() {
        return id;
    }

    /** The throwable, or null. */
    public Throwable getThrowable() {
        return throwable;
    }
}
