// Plain stand-in for the App Center Crashes listener base (crash reporting and analytics for App Center's service, which is not had here); written from this app's callers.
package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;

/** Crashes listener; every method does nothing by default. */
public abstract class AbstractCrashesListener {

    /** Whether to wait for the user's answer (given through Crashes.notifyUserConfirmation). */
    public boolean shouldAwaitUserConfirmation() {
        return false;
    }

    /** Attachments for a report. */
    public Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport report) {
        return null;
    }

    /** Before a report is sent. */
    public void onBeforeSending(ErrorReport report) {
    }

    /** A report was sent. */
    public void onSendingSucceeded(ErrorReport report) {
    }

    /** Sending a report failed. */
    public void onSendingFailed(ErrorReport report, Exception e) {
    }
}
