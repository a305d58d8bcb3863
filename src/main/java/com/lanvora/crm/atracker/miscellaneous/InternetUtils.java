/*
 * Static helpers for connectivity checks and HTTP response bodies. Both connectivity checks ask
 * ConnectivityManager for the active network. hasAvailableNetwork uses the caller's context and
 * also requires isAvailable. getNetworkStatus uses TrackerApplication's context and returns a
 * status text. getResponseString drains the response entity into a string, logs and returns null
 * on any failure, and closes the stream either way.
 */
package com.lanvora.crm.atracker.miscellaneous;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;

public class InternetUtils {
	public static boolean hasAvailableNetwork(Context applicationContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork         = connectivityManager.getActiveNetworkInfo();
        // Short-circuiting keeps isAvailable and isConnected from being called when there is no
        // active network.
        boolean     isConnected           = (
                activeNetwork != null                         &&
                activeNetwork.isAvailable()                   &&
                activeNetwork.isConnected()
        );
		return isConnected;
	}

	public static String getResponseString(HttpResponse httpResponse) {
		InputStream content = null;
		try {
			content = httpResponse.getEntity().getContent();
			ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
			int current = 0;
			// Reads one byte at a time until read returns -1 at end of stream.
			while((current = content.read()) != -1) {
				responseStream.write(current);
			}
			// Decodes the collected bytes with the platform default charset.
			return responseStream.toString();
		}
		catch(Exception readFromResponseBodyException) {
			Logger.logApplicationException(
			        readFromResponseBodyException,
                    "Cannot read response body: " + readFromResponseBodyException.getMessage()
            );
			return null;
		}
		finally {
			// Content stays null if getEntity or getContent failed, so there is nothing to close.
			if(content != null) {
				try {
					content.close();
				}
				catch(IOException e) {
					Logger.logApplicationException(
					        e,
                            "Cannot close response entity stream: " + e.getMessage()
                    );
				}
			}
		}
	}

    public static String getNetworkStatus() {
        ConnectivityManager cm =
                (ConnectivityManager) TrackerApplication
                        .getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Unlike hasAvailableNetwork, this skips the isAvailable check.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        return isConnected ? "Connection available" : "No connection";
    }
}
