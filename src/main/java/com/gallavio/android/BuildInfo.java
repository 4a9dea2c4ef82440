package com.gallavio.android;

public class BuildInfo {
	public static final String PACKAGE_NAME = "br.com.nextelcloud.androidsync";
	public static final String DATE = "20150401";
	public static final String VERSION = "1.0.7";
	/**
	 * Set the visibility of the Special test button
	 */
	public final static boolean SPECIAL_TEST_BUTTON_ENABLED = false;
	/**
	 * Set this to true only if you want to record the unit tests in testing
	 * package.
	 */
	public static final boolean TEST_RECORDING_ENABLED = false;
	/**
	 * Testing flag
	 */
	public static final boolean AUTO_TEST = false;
	/**
	 * Unit test flag
	 */
	public static final boolean UNIT_TEST = false;
	public static final String MODE = "release";
	/**
	 * Debug mode is on only when MODE equals "debug", ignoring case, so with MODE set to "release"
	 * this always returns false.
	 */
	public static final boolean isInDebugMode() { 
		return "debug".equalsIgnoreCase(MODE); 
	}
}
