// Stand-in for the App Center Crashes error attachment, which no reachable registry serves; written from this app's callers.
package com.microsoft.appcenter.crashes.f.a;

import java.nio.charset.StandardCharsets;

/** An attachment of a crash report. */
public class b {

    public final byte[] data;
    public final String fileName;
    public final String contentType;

    private b(byte[] data, String fileName, String contentType) {
        this.data = data;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    /** A text attachment (UTF-8, text/plain). */
    public static b a(String text, String fileName) {
        return new b(text.getBytes(StandardCharsets.UTF_8), fileName, "text/plain");
    }

    /** A binary attachment. */
    public static b a(byte[] data, String fileName, String contentType) {
        return new b(data, fileName, contentType);
    }
}
