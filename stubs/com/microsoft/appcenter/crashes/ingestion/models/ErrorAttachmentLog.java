// Plain stand-in for the App Center Crashes error attachment (crash reporting and analytics for App Center's service, which is not had here); written from this app's callers.
package com.microsoft.appcenter.crashes.ingestion.models;

import java.nio.charset.StandardCharsets;

/** An attachment of a crash report. */
public class ErrorAttachmentLog {

    public final byte[] data;
    public final String fileName;
    public final String contentType;

    private ErrorAttachmentLog(byte[] data, String fileName, String contentType) {
        this.data = data;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    /** A text attachment (UTF-8, text/plain). */
    public static ErrorAttachmentLog attachmentWithText(String text, String fileName) {
        return new ErrorAttachmentLog(text.getBytes(StandardCharsets.UTF_8), fileName, "text/plain");
    }

    /** A binary attachment. */
    public static ErrorAttachmentLog attachmentWithBinary(byte[] data, String fileName, String contentType) {
        return new ErrorAttachmentLog(data, fileName, contentType);
    }
}
