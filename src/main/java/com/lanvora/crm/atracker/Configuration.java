/*
 * Holds app-wide compile-time constants: the HTTP timeout, a storage folder name, and feature and
 * logging switches.
 */
package com.lanvora.crm.atracker;

public class Configuration {

	// Forbids the instantiation of this class.
    private Configuration() {}

	/**
	 * Milliseconds, used as both the connect and the read timeout of HTTP clients, so 120000 is
	 * two minutes.
	 */
	public static final int CONNECTION_TIMEOUT = 120000;

	public static final String SD_CARD_FOLDER_NAME = "Lanvora CRM tracker";
	public static final boolean CALL_RECORDING_ENABLED = false;

	public static final boolean debug = false;
	public static final boolean trace = false;

}
