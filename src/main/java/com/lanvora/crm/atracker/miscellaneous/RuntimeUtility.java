package com.lanvora.crm.atracker.miscellaneous;

import com.lanvora.crm.atracker.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Static helpers that run an external command and return its standard output as one string, or
 * null when exec or the wait fails.
 */
public final class RuntimeUtility {
    private RuntimeUtility() {
    }

    public static String executeCommand(String[] commands) {
        return executeCommand(commands, false);
    }

    /**
     * The array form passes each element as a separate argument, so no string splitting happens on
     * spaces.
     */
    public static String executeCommand(String[] commands, Boolean waitForResponse) {
        try {
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec(commands);

            // Waiting before reading can stall if the command fills its output pipe, because
            // nothing drains it until waitFor returns.
            if (waitForResponse) {
                process.waitFor();
            }

            return getCommandResults(process);
        } catch (IOException ex) {
            Logger.logApplicationException(ex, RuntimeUtility.class.toString() + ".executeCommand(String[], Boolean)(): Failed to exec.");
        } catch (InterruptedException ex) {
            Logger.logApplicationException(ex, RuntimeUtility.class.toString() + ".executeCommand(String[], Boolean)(): Failed to waitFor.");
        }
        // Null means exec or waitFor failed; an empty string means the command ran but printed
        // nothing.
        return null;
    }


    public static String executeCommand(String command) {
        return executeCommand(command, false);
    }

    /**
     * The single string is split on whitespace by Runtime.exec, so quoted arguments containing
     * spaces are not kept together.
     */
    public static String executeCommand(String command, Boolean waitForResponse) {
        try {
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec(command);

            if (waitForResponse) {
                process.waitFor();
            }

            return getCommandResults(process);
        } catch (IOException ex) {
            Logger.logApplicationException(ex, RuntimeUtility.class.toString() + ".executeCommand(String, Boolean)(): Failed to exec.");
        } catch (InterruptedException ex) {
            Logger.logApplicationException(ex, RuntimeUtility.class.toString() + ".executeCommand(String, Boolean)(): Failed to waitFor.");
        }
        return null;
    }


    private static String getCommandResults(Process process) {
        if (process == null) {
            return null;
        }

        BufferedReader reader = null;
        StringBuilder outputResults = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            String separator = System.getProperty("line.separator");

            // Each line is prefixed with the separator and the first character is dropped
            // afterwards, so "a","b" become "a" + separator + "b" with no trailing separator.
            while ((line = reader.readLine()) != null) {
                outputResults.append(separator);
                outputResults.append(line);
            }
            // Removing only one character assumes a one-character separator; with "\r\n" the
            // leading "\n" would remain.
            if (outputResults.length() > 0)
                outputResults.deleteCharAt(0);
        } catch (Exception ex) {
            Logger.logApplicationException(ex, RuntimeUtility.class.toString() + ".getCommandResults(): Failed.");
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.logApplicationException(e, RuntimeUtility.class.toString() + ".getCommandResults(): Failed to close reader.");
                }
            }
        }

        return outputResults.toString();
    }
}
