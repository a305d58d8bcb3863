/*
 * Formats java.util.logging records as a timestamp and message line. When an exception is
 * attached, it adds the exception's class and message, up to 32 stack frames, and its chain of
 * causes, each printed the same way.
 */
package com.lanvora.crm.atracker.logger;

import android.util.Log;

import com.lanvora.crm.atracker.miscellaneous.DateTimeUtils;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class CompactFormatter extends Formatter {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static final int MAX_EXCEPTION_CAUSE_LEVEL = 4;
    private static final int MAX_STACK_TRACE_LENGTH = 32;

    @Override
    public String format(LogRecord logRecord) {
        StringBuffer sb = new StringBuffer();
        // The timestamp is the time of formatting, not the time stored in the record.
        Date date = new Date();
        sb.append(formatDate(date));
        sb.append(": ");

        String message = logRecord.getMessage();
        if (message != null) {
            sb.append(message);
        }

        sb.append(LINE_SEPARATOR);

        Throwable thrown = logRecord.getThrown();
        if (thrown != null) {
            sb.append(thrown.getClass().getCanonicalName());
            sb.append(": ");
            // A null exception message is appended as the text "null".
            sb.append(thrown.getMessage());
            sb.append(LINE_SEPARATOR);
            addStackTrace(sb, thrown, 0);
        }

        return sb.toString();
    }

    private String formatDate(Date date) {
        date = date == null ? new Date() : date;
        return DateTimeUtils.formatDate(date);
    }

    private void addStackTrace(StringBuffer sb, Throwable t, int level) {
        try {
            StackTraceElement[] elements = t.getStackTrace();
            if (elements != null && elements.length > 0) {
                // Each throwable in the chain gets at most 32 frames; deeper frames are dropped
                // without a marker.
                for (int i = 0; i < elements.length && i < MAX_STACK_TRACE_LENGTH; i++) {
                    sb.append("    ");
                    sb.append(elements[i]);
                    sb.append(LINE_SEPARATOR);
                }
            }

            Throwable cause = t.getCause();
            // Level starts at 0 and a cause is printed while level is at most 4. Tracing levels 0
            // through 4 gives at most five causes below the top exception.
            if (cause != null && level <= MAX_EXCEPTION_CAUSE_LEVEL) {
                sb.append("Caused by: ");
                sb.append(cause.getClass().getCanonicalName());
                sb.append(": ");
                sb.append(cause.getMessage());
                sb.append(LINE_SEPARATOR);
                addStackTrace(sb, cause, level + 1);
            }
        }
        catch (Exception e) {
            // A failure while walking the trace goes to logcat, and whatever was already appended
            // stays in the output.
            Log.e(Logger.TAG, "Cannot write stacktrace of exception.", e);
        }
    }
}
