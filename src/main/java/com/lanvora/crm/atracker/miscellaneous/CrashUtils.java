package com.lanvora.crm.atracker.miscellaneous;

import android.content.Context;

import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores a one-byte crash flag in a private internal file so it survives restarts.
 */
public class CrashUtils {
    private static final String FILENAME = "crash";

    public static void notifyApplicationCrashed() {
        try {
            writeToInternalFile(true);
        } catch (IOException e) {
            Logger.logApplicationException(e, "Cannot notify about unhandled exception");
        }
    }

    public static void notifyApplicationCrashHandled() {
        try {
            writeToInternalFile(false);
        } catch (IOException e) {
            Logger.logApplicationException(e, "Cannot notify that crash is handled");
        }
    }

    public static boolean checkApplicationCrash() {
        try {
            return readFromInternalFile();
        } catch (IOException e) {
            Logger.logApplicationException(e, "Cannot check if there was an exception");
            return false;
        }
    }

    private static void writeToInternalFile(boolean hasCrash) throws IOException {
        FileOutputStream fos;
        fos = TrackerApplication.getAppContext().openFileOutput(FILENAME, Context.MODE_PRIVATE);
        try {
            // write(int) stores one byte: 1 means an unhandled crash and 0 means it was handled.
            fos.write(hasCrash ? 1 : 0);
        } finally {
            fos.close();
        }
    }

    private static boolean readFromInternalFile() throws IOException {
        File file = TrackerApplication.getAppContext().getFileStreamPath(FILENAME);

        // No file yet means no crash has been recorded.
        if (file == null || !file.exists()) {
            return false;
        }

        FileInputStream fis;
        fis = TrackerApplication.getAppContext().openFileInput(FILENAME);
        int read;
        try {
            read = fis.read();
        } finally {
            fis.close();
        }

        // An empty file makes read() return -1, which counts as no crash.
        return read == 1;
    }
}
