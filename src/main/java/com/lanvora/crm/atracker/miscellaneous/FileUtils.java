/*
 * Deletes, renames and locates files, mainly inside a Records folder at the root of external
 * storage. Every method catches and logs its own exceptions, so callers never see them. deleteFile
 * reports the outcome through its return value, while rename and deleteTmpFiles report nothing.
 */
package com.lanvora.crm.atracker.miscellaneous;

import android.os.Environment;

import com.lanvora.crm.atracker.logger.Logger;

import java.io.File;

/**
 * Performs operations with files (rename, delete, get).
 */
public class FileUtils {

    private static final String RECORDS_SUB_DIR = "/Records";

    /**
     * @param path filename
     * @return true if the file existed and was deleted
     */
    public static boolean deleteFile(String path) {
        // A null path, a missing file or an exception all yield false.
        if (path == null) {
            return false;
        }
        try {
            File file = new File(path);
            if (file.exists()) {
                return file.delete();
            }
        } catch (Exception ex) {
            Logger.logApplicationException(ex, FileUtils.class.getName() + ".deleteFile() Failed.");
        }
        return false;
    }

    /**
     * @param source filename
     * @param target target filename to rename
     */
    public static void rename(String source, String target) {
        try {
            File src = new File(source);
            if (src.exists()) {
                // The result of renameTo is ignored, so a failed rename passes without any log
                // entry.
                src.renameTo(new File(target));
            }
        } catch (Exception ex) {
            Logger.logApplicationException(ex, FileUtils.class.getSimpleName() + "rename: failed");
        }
    }

    public static File getRecordFolder() {
        // The leading slash in RECORDS_SUB_DIR still resolves as a child of the external storage
        // directory.
        return new File(Environment.getExternalStorageDirectory(), RECORDS_SUB_DIR);
    }

    /**
     * Deletes temp files from Records folder
     */
    public static void deleteTmpFiles() {
        try {
            File recordFolder = getRecordFolder();
            // A missing folder, or a null listing from a non-directory or an I/O error, ends the
            // sweep without logging.
            if (!recordFolder.exists()) {
                return;
            }
            File[] files = recordFolder.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                // Each file has its own try, so one failed delete does not stop the rest of the
                // sweep.
                try {
                    // Only regular files whose path ends in ".delete" are removed; a directory
                    // with that suffix is kept.
                    if (file.getAbsolutePath().endsWith(".delete") && file.isFile()) {
                        file.delete();
                    }
                } catch (Exception ex) {
                    Logger.logApplicationException(ex, FileUtils.class.getSimpleName() + ".deleteTmpFiles: Failed to delete temp file");
                }
            }
        } catch (Exception ex) {
            Logger.logApplicationException(ex, FileUtils.class.getSimpleName() + ".deleteTmpFiles: Failed");
        }
    }

    private FileUtils() {
    }
}
