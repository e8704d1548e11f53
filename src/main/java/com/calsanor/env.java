/*
 * Loads the "seq" native library at class initialization and keeps one AssetManager in a static
 * field, passing it to native code on load and notifying native code before clearing it on unload.
 */
package com.calsanor;

import android.content.res.AssetManager;

public class env {
	public static final boolean mDebug = false;
    
	static {
	    System.loadLibrary("seq");
	}
    
	private static native void onLoadAssetManager(AssetManager iAM);
	private static native void onUnloadAssetManager();
	
    private static AssetManager NO_GC = null;
    
    public static AssetManager getAssetManager() {
    	return NO_GC;
    }
    	
    public static void loadAssetManager(AssetManager iAM) {
		NO_GC = iAM;
		onLoadAssetManager(NO_GC);
	}
	
	/**
	 * Native code is told first, so the static reference still holds the manager while
	 * onUnloadAssetManager runs.
	 */
	public static void unloadAssetManager() {
		onUnloadAssetManager();
		NO_GC = null;
	}
	
	protected void finalize() throws Throwable {
		if( mDebug ) {
			assert( NO_GC == null );
		}
	}
}
