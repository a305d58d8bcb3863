/*
 * Writes the current user's tracking rules from SyncDatabaseManager to a fixed JSON file in the
 * public Documents folder, and reads a JSON rule list from any content Uri to replace that user's
 * rules. getDefaultFile builds the file path and creates its folder, and both getDefaultPath and
 * exportTrackingRules rely on it. One shared Gson instance serializes and parses the list. Each
 * failure reaches the caller as a TrackerApplicationException or a subclass with a short message,
 * usually after the underlying exception is logged.
 */
package com.lanvora.crm.atracker.miscellaneous;

import android.net.Uri;
import android.os.Environment;

import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.data.TrackingRule;
import com.lanvora.crm.atracker.db.manager.SyncDatabaseManager;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.exceptions.DirectoryNotCreatedException;
import com.lanvora.crm.atracker.miscellaneous.exceptions.FileNotCreatedException;
import com.lanvora.crm.atracker.miscellaneous.exceptions.FileNotWritableException;
import com.lanvora.crm.atracker.miscellaneous.exceptions.TrackerApplicationException;
import com.lanvora.crm.atracker.miscellaneous.exceptions.TrackingRulesNotFoundException;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

/**
 * Exports and imports the current user's tracking rules as a JSON list under
 * Documents/LanvoraCrmCallTracker.
 */
public class TrackingRulesImporter {

    /**
     * The name is fixed, so each export overwrites the previous file rather than adding a new one.
     */
    private static final String DEFAULT_FILE_NAME = "TrackingRules.json";
    private static final String DIRECTORY_DOCUMENTS = "Documents";
    private static final String APPLICATION_SUB_DIRECTORY = "LanvoraCrmCallTracker";
    /**
     * Shared by export and import, so both map TrackingRule fields the same way.
     */
    private static Gson sGson = new Gson();


    /**
     * Relative display string, e.g. "Documents/LanvoraCrmCallTracker" where the separator is "/",
     * not an absolute path; it never touches storage.
     */
    public static String getPrettyPath() {
        return (DIRECTORY_DOCUMENTS + File.separator + APPLICATION_SUB_DIRECTORY);
    }


    private static File getDefaultFile() throws DirectoryNotCreatedException {
        File directory = Environment.getExternalStoragePublicDirectory(DIRECTORY_DOCUMENTS);
        File file = new File(directory, APPLICATION_SUB_DIRECTORY + File.separator + DEFAULT_FILE_NAME);

        // mkdirs is tried only when the folder is missing, because mkdirs returns false for a
        // folder that already exists and that case must not count as an error.
        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
            throw new DirectoryNotCreatedException();
        }

        return file;
    }


    /**
     * Calling getDefaultFile creates the app folder as a side effect; if that fails, the plain
     * Documents folder is returned instead, so callers always get a Uri.
     */
    public static Uri getDefaultPath() {
        try {
            File f = getDefaultFile();
            return Uri.parse(f.getParentFile().getPath());
        } catch (DirectoryNotCreatedException e) {
            File directory = Environment.getExternalStoragePublicDirectory(DIRECTORY_DOCUMENTS);
            return Uri.parse(directory.getPath());
        }
    }


    /**
     * Synchronized on the class so two exports cannot write the file at once. An empty rule list
     * throws before the file is created, so no empty file is left behind, though the folder may
     * already exist.
     */
    public static synchronized void exportTrackingRules() throws TrackerApplicationException {
        OutputStream outputStream = null;
        File file = getDefaultFile();
        int userId = Preferences.getCurrentUserId();
        SyncDatabaseManager syncDatabaseManager = new SyncDatabaseManager();
        List<TrackingRule> rules = syncDatabaseManager.getRules(userId);
        if (rules.size() == 0) {
            throw new TrackingRulesNotFoundException();
        }

        if (!file.exists()) {
            try {
                // createNewFile returning false and an IOException are both reported as
                // FileNotCreatedException; only the IOException is logged.
                if (!file.createNewFile()) {
                    throw new FileNotCreatedException();
                }
            } catch (IOException e) {
                Logger.logApplicationException(e, "TrackingRulesImporter");
                throw new FileNotCreatedException();
            }
        }

        if (!file.canWrite()) {
            throw new FileNotWritableException();
        }

        String json = sGson.toJson(rules);

        try {
            // FileOutputStream opens in overwrite mode, so the file ends up holding only this
            // export's JSON array.
            outputStream = new FileOutputStream(file);
            outputStream.write(json.getBytes());
        } catch (IOException e) {
            Logger.logApplicationException(e, "TrackingRulesImporter");
            throw new TrackerApplicationException("Failed file writing.");
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Logger.logApplicationException(e, "TrackingRulesImporter");
                }
            }
        }
    }


    public static void importTrackingRules(Uri uri) throws TrackerApplicationException {
        BufferedReader reader = null;
        InputStream inputStream = null;
        try {
            inputStream = TrackerApplication.getAppContext().getContentResolver().openInputStream(uri);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder jsonSourceData = new StringBuilder();
            String line;
            // Lines are joined without separators; JSON parses the same way because raw line
            // breaks can only sit between tokens.
            while ((line = reader.readLine()) != null) {
                jsonSourceData.append(line);
            }

            // For an empty file Gson returns null, so rules.size() throws a NullPointerException
            // that the last catch turns into "Internal error."
            List<TrackingRule> rules = sGson.fromJson(jsonSourceData.toString(), new TypeToken<List<TrackingRule>>() {
            }.getType());
            if (rules.size() == 0) {
                throw new TrackerApplicationException("There is no tracking rules to import.");
            }
            // The list is accepted if at least one entry has a call or message rule type; one
            // typed entry among several untyped ones lets the whole list through, untyped entries
            // included.
            boolean thereAreRules = false;
            for (TrackingRule rule : rules) {
                if (rule.getCallsRuleType() != null || rule.getMessagesRuleType() != null) {
                    thereAreRules = true;
                    break;
                }
            }
            if (!thereAreRules) {
                throw new TrackerApplicationException("There is no tracking rules to import.");
            }
            SyncDatabaseManager db = new SyncDatabaseManager();
            int userId = Preferences.getCurrentUserId();
            // Only after validation is the whole parsed list handed to replaceRules for the
            // current user, so a rejected file leaves the existing rules untouched.
            db.replaceRules(userId, rules);
        } catch (TrackerApplicationException e) {
            // Rethrown unchanged so its specific message is not replaced by "Internal error." from
            // the generic catch below.
            throw e;
        } catch (FileNotFoundException e) {
            Logger.logApplicationException(e, "TrackingRulesImporter");
            throw new TrackerApplicationException("File not found.");
        } catch (IOException e) {
            Logger.logApplicationException(e, "TrackingRulesImporter");
            throw new TrackerApplicationException("Failed file reading.");
        } catch (JsonSyntaxException e) {
            Logger.logApplicationException(e, "TrackingRulesImporter");
            throw new TrackerApplicationException("Imported file syntax invalid.");
        } catch (Exception e) {
            Logger.logApplicationException(e, "TrackingRulesImporter");
            throw new TrackerApplicationException("Internal error.");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.logApplicationException(e, "TrackingRulesImporter");
                }
            }
        }
    }
}
