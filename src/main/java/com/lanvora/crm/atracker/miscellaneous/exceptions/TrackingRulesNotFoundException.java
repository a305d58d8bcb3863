/*
 * Checked exception with a fixed message saying there are no rules to export.
 */
package com.lanvora.crm.atracker.miscellaneous.exceptions;

public class TrackingRulesNotFoundException extends TrackerApplicationException {
	
	public TrackingRulesNotFoundException() {
		super("There are no rules to export.");
	}

}
