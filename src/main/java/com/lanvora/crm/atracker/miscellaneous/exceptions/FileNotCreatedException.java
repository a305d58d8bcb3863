/*
 * Checked exception with a fixed message about a failed file creation.
 */
package com.lanvora.crm.atracker.miscellaneous.exceptions;

public class FileNotCreatedException extends TrackerApplicationException {

	public FileNotCreatedException() {
		super("Failed to create file.");
	}

}
