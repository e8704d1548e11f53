/*
 * Loads two native libraries at class initialization and keeps one AssetManager in a static field;
 * loading stores it and then passes it to native code, while unloading notifies native code and
 * then clears it.
 */
package com.galriren;

import android.content.res.AssetManager;

public class env {
	public static final boolean mDebug = false;
    
	static {
	    // Loads "openal" before "galriren"; keep this order when editing the loads.
	    System.loadLibrary("openal");
	    System.loadLibrary("galriren");
	}
    
	private static native void onLoadAssetManager(AssetManager iAM);
	private static native void onUnloadAssetManager();
	
    private static AssetManager NO_GC = null;
    
    public static AssetManager getAssetManager() {
    	return NO_GC;
    }
    	
    public static void loadAssetManager(AssetManager iAM) {
		// Assigned before the native call, so getAssetManager already returns this manager while
		// onLoadAssetManager runs.
		NO_GC = iAM;
		onLoadAssetManager(NO_GC);
	}
	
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
