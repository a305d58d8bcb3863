/*
 * Returns the id of the activity that a phone call operation created.
 */
package com.lanvora.crm.atracker.connection;

public interface IPhoneCallOperation {
	String getResultId();
}
