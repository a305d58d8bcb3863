package com.lanvora.crm.atracker.miscellaneous;

import com.lanvora.crm.atracker.logger.Logger;

import java.util.Random;

/**
 * Static string helpers.
 */
public final class StringUtils {
    // Returns a String populated with random characters, with length len,
    // where each character is a member of the validChars String supplied.
    public static String generateRandom(String validChars, int len) {
        // A zero-length validChars makes nextInt throw, which is logged and turns the result into
        // null; a negative len also yields null.
        try {
            int validCharsLength = validChars.length();

            // Create a random number generator and string buffer for efficiency.
            Random randomNo = new Random();
            StringBuffer randomString = new StringBuffer(len);

            // Loop and generate character...
            for (int i = 0; i < len; i++) {
                // The index is uniform over 0 to length minus 1, so each character of validChars
                // is equally likely per position.
                int randomindex = randomNo.nextInt(validCharsLength);
                randomString.append(validChars.charAt(randomindex));
            }

            return randomString.toString();
        } catch (Exception ex) {
            Logger.logApplicationException(ex, "StringUtils.generateRandom(): Failed.");
        }
        return null;
    }


    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
