/*
 * Loads the "native" library so that setUpBreakpad can be called.
 */
package com.torsavio.hockeyappNDK;

public class HockeyappNDKHandler {
	static {
		System.loadLibrary("native");
	}

	// For HockeyappNDK  
	public static native void setUpBreakpad(String packageName);
}
