/*
 * Checked exception with a fixed message saying the file isn't writable.
 */
package com.lanvora.crm.atracker.miscellaneous.exceptions;

public class FileNotWritableException extends TrackerApplicationException {
	
	public FileNotWritableException() {
		super("Can't write to the file.");
	}

}
