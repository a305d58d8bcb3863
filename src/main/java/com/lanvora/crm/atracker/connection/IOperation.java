/*
 * Contract for one request: execute it, then read the status code, raw response, error message and
 * certificate flag.
 */
package com.lanvora.crm.atracker.connection;

import android.content.Context;

public interface IOperation {
	boolean hasError();

	String getErrorMessage();

	String getResponse();

	boolean execute(Context context);

	int getStatusCode();

    boolean isUntrusedCertificatteIssue();
}
