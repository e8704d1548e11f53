/*
 * Loads the "talralin" native library; open stores a Context in a static field and passes it to
 * native code, and close notifies native code before clearing it, so getContext returns null
 * before open and after close.
 */
package com.talralin;

import android.content.Context;

public class env {
	public static final boolean mDebug = false;
    
	static {
		System.loadLibrary("talralin");
	}
    
	private static native void onOpenNative(Context iContext);
	private static native void onCloseNative();
	
    private static Context NO_GC = null;
    
    public static Context getContext() {
    	return NO_GC;
    }
    
    public static void open(Context iContext) {
		NO_GC = iContext;		
		onOpenNative(NO_GC);
	}
	
	public static void close() {
		onCloseNative();
		NO_GC = null;
	}
	
	protected void finalize() throws Throwable {
		if( mDebug ) {
			assert( NO_GC == null );
		}
	}


}
