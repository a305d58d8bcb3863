/*
 * Checked exception with a fixed message about a failed directory creation.
 */
package com.lanvora.crm.atracker.miscellaneous.exceptions;

public class DirectoryNotCreatedException extends TrackerApplicationException {

	public DirectoryNotCreatedException() {
		super("Failed to create directory.");
	}

}
