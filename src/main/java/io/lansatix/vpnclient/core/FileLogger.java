/*
 * Mirrors each log line to logcat, and after init also appends it with a millisecond timestamp to
 * app.log in the files directory. Both log files are read back whole as UTF-8 text. File errors go
 * only to logcat, so logging never throws to the caller.
 */
package io.lansatix.vpnclient.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the app's log to logcat and to a file in the files directory. Before init() only logcat
 * gets the lines.
 */
public class FileLogger {
    private static File logFile;
    /**
     * This class only reads this file; it never writes to it.
     */
    private static File bagentLogFile;

    /**
     * Only sets the two paths; no file is created until the first log line.
     */
    static void init(Context context) {
        logFile = new File(context.getFilesDir(), "app.log");
        bagentLogFile = new File(context.getFilesDir(), "bagent.log");
    }

    /**
     * Synchronized, so lines from different threads are appended whole and not mixed, and getLog
     * never sees half a line.
     */
    public static synchronized void log(String tag, String message) {
        Log.i(tag, message);
        if (logFile == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Opens in append mode for each line and closes it again, so nothing stays open between
        // calls.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(time + " " + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.e("FileLogger", "log file not written: " + e.getMessage());
        }
    }

    public static synchronized String getLog() {
        return read(logFile);
    }

    /**
     * Not synchronized with log, since log never writes this file.
     */
    public static String getBagentLog() {
        return read(bagentLogFile);
    }

    /**
     * Gives an empty string when init has not run, when the file is missing or when reading fails.
     */
    private static String read(File file) {
        try {
            return file != null && file.exists()
                    ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            Log.e("FileLogger", "log file not read: " + e.getMessage());
            return "";
        }
    }
}
