package com.lanvora.crm.atracker.miscellaneous;

import com.lanvora.crm.atracker.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Static helpers that run an external command and return its standard output as one string, or
 * null when exec, the wait or the read fails.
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

            // The output is read before waiting, as a command that fills its output pipe would
            // otherwise never end.
            String results = getCommandResults(process);
            if (waitForResponse) {
                process.waitFor();
            }
            process.destroy();

            return results;
        } catch (IOException ex) {
            Logger.logApplicationException(ex, RuntimeUtility.class.toString() + ".executeCommand(String[], Boolean)(): Failed to exec.");
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            Logger.logApplicationException(ex, RuntimeUtility.class.toString() + ".executeCommand(String[], Boolean)(): Failed to waitFor.");
        }
        // Null means exec, waitFor or the read failed; an empty string means the command ran but
        // printed nothing.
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

            String results = getCommandResults(process);
            if (waitForResponse) {
                process.waitFor();
            }
            process.destroy();

            return results;
        } catch (IOException ex) {
            Logger.logApplicationException(ex, RuntimeUtility.class.toString() + ".executeCommand(String, Boolean)(): Failed to exec.");
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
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
        // The error output is read and dropped on its own thread, as a command that fills that
        // pipe would otherwise never end its output.
        final InputStream errorStream = process.getErrorStream();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] buffer = new byte[4096];
                    while (errorStream.read(buffer) != -1) {
                    }
                } catch (IOException ignored) {
                }
            }
        }).start();
        try {
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            String separator = System.getProperty("line.separator");

            // Each line is prefixed with the separator and the first separator is dropped
            // afterwards, so "a","b" become "a" + separator + "b" with no trailing separator.
            while ((line = reader.readLine()) != null) {
                outputResults.append(separator);
                outputResults.append(line);
            }
            if (outputResults.length() > 0)
                outputResults.delete(0, separator.length());
        } catch (Exception ex) {
            Logger.logApplicationException(ex, RuntimeUtility.class.toString() + ".getCommandResults(): Failed.");
            return null;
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
