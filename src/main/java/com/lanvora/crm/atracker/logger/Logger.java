/*
 * Static logging facade that writes each message to logcat under one tag and, when available, also
 * to a file through a java.util.logging FileHandler with CompactFormatter. The static initializer
 * sets up the log folder and handler once, at class load. If either fails, fileHandler stays null
 * and only logcat is used. getContent returns the current log file's text, or a logcat dump when
 * no file handler exists. Trace methods log only while TRACE_ENABLED is set.
 */
package com.lanvora.crm.atracker.logger;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.lanvora.crm.atracker.miscellaneous.RuntimeUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Logger {

    static final String TAG = "CRMATracker";

    private static Level LEVEL = Level.ALL;
    private static final String LOG_FILE_NAME = "NimbusCrmTrackerLog.txt";
    public static boolean TRACE_ENABLED;

    private static final int MAX_FILE_SIZE = 1024 * 1024; // 1 Mb

    private static FileHandler fileHandler;
    private static File trackerFolder;

    static {

        trackerFolder = getTrackerFolder();

        if (trackerFolder != null) {
            try {
                String filePath = trackerFolder.getAbsolutePath() + File.separatorChar + LOG_FILE_NAME;

                // With append set, earlier runs' text is kept. With a single file in rotation,
                // reaching the 1 MiB limit starts that file over.
                fileHandler = new FileHandler(filePath, Logger.MAX_FILE_SIZE, 1, true);
                fileHandler.setFormatter(new CompactFormatter());
            }
            catch (Exception e) {
                Log.e(Logger.TAG, "CRM Tracker cannot create file for log - will be used LogCat.", e);
            }
        }
    }

    public synchronized static String getContent() {
        if (fileHandler == null) {
            // -d dumps the buffer and exits. The filter keeps AndroidRuntime errors and every
            // level of this tag, and silences all other tags.
            String logcat = RuntimeUtility.executeCommand(new String[] {"logcat", "-d", "AndroidRuntime:E " + TAG + ":V *:S"});
            return logcat == null ? "" : logcat;
        }

        // The file is looked up again on each call, picking the matching file modified most
        // recently.
        File logFile = getCurrentLogFile();
        if (logFile == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;

        try {
            String newLine = System.getProperty("line.separator");
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile)));
            String line;

            // Lines are rejoined with the platform separator, so the result always ends with a
            // separator when the file is not empty.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append(newLine);
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot read log file.", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }

        return sb.toString();
    }

    public static void logApplicationException(Throwable e, String message) {
        // Logcat always receives the message; the file only when the handler was created.
        Log.e(TAG, message, e);

        if (fileHandler != null) {
            LogRecord record = new LogRecord(LEVEL, message);
            record.setThrown(e);
            fileHandler.publish(record);
        }
    }

    public static void logMessage(String message) {
        Log.i(TAG, message);

        if (fileHandler != null) {
            fileHandler.publish(new LogRecord(LEVEL, message));
        }
    }

    public static void logTraceMessage(String message) {
        // When tracing is off, nothing goes to logcat or the file.
        if (!TRACE_ENABLED) return;

        Log.v(TAG, message);

        if (fileHandler != null) {
            fileHandler.publish(new LogRecord(LEVEL, message));
        }
    }

    public static void logTraceMessage(Throwable e, String message) {
        if (!TRACE_ENABLED) return;

        Log.v(TAG, message, e);
        if (fileHandler != null) {
            LogRecord record = new LogRecord(LEVEL, message);
            record.setThrown(e);
            fileHandler.publish(record);
        }
    }

    private static File getTrackerFolder(){
        File storageDir;

        String storageState = Environment.getExternalStorageState();
        // From Android R, the public Documents folder is used; before that, the root of external
        // storage.
        storageDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                : Environment.getExternalStorageDirectory();

        if (storageState.equals(Environment.MEDIA_MOUNTED) && storageDir != null) {
            File dir = new File(storageDir.getAbsolutePath() + File.separatorChar + "Nimbus CRM tracker");

            // The folder is reused when it exists, or created. Null is returned when storage is
            // not mounted or creation fails.
            if ((dir.exists() && dir.isDirectory()) || dir.mkdirs()) {
                return dir;
            }
        }

        return null;
    }

    public static File getCurrentLogFile() {
        if (trackerFolder == null) {
            return null;
        }

        File result = null;
        // Because find is used and the pattern has no start anchor, any file whose name ends with
        // the log name, optionally followed by a dot and digits, matches. This covers suffixes
        // FileHandler may add.
        final Matcher matcher = Pattern.compile(LOG_FILE_NAME + "(\\.\\d*)?$").matcher("");

        File[] logFiles = trackerFolder.listFiles(new FileFilter() {
            public boolean accept(File f) {
                matcher.reset(f.getName());
                return matcher.find();
            }
        });

        if (logFiles != null) {
            result = findMostRecentLog(logFiles);
        }

        return result;
    }

    private static File findMostRecentLog(File[] logFiles) {
        File result = null;
        int cFiles = logFiles.length;

        // An empty array gives null.
        if (cFiles > 0) {
            long t = 0;
            File f;

            for (int i = 0; i < cFiles; i++) {
                f = logFiles[i];

                long lastModified = f.lastModified();
                // With >=, a later entry with the same modification time replaces an earlier one.
                if (lastModified >= t) {
                    t = lastModified;
                    result = f;
                }
            }
        }

        return result;
    }
}
