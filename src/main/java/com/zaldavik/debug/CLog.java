/*
 * Holds the shared log tag and an info-logging flag, set to false; the private constructor keeps
 * the class from being instantiated.
 */
package com.zaldavik.debug;

/**
 * logging
 */
public class CLog {

	private CLog() {
		// prevent creation
	}

	/**
	 * The log tag for this class.
	 */
	public static final String TAG = "Marketplace";

	/**
	 * Logging enabled/disabled flag for verbose log statements.
	 */
	public static final boolean LOG_I_ENABLED = false;

}
