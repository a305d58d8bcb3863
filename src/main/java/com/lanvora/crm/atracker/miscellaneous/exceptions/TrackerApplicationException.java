/*
 * Checked base exception for this application's errors. Its constructors pass the message and
 * cause straight to Exception.
 */
package com.lanvora.crm.atracker.miscellaneous.exceptions;

public class TrackerApplicationException extends Exception {

	public TrackerApplicationException() {
		super();
	}

	public TrackerApplicationException(String detailMessage) {
		super(detailMessage);
	}

	public TrackerApplicationException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public TrackerApplicationException(Throwable throwable) {
		super(throwable);
	}

}
