package com.torsavio.ssb;

import android.app.Activity;
import android.os.Bundle;

import com.torsavio.hockeyappNDK.HockeyappNDKHandler;

import kr.co.torsavio.superstar.SSIAP;

/**
 * The launcher: sets up the crash reporter, hands the assets and itself to the native libraries'
 * bridges and opens the purchase module; destroying it closes and releases them.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HockeyappNDKHandler.setUpBreakpad(getPackageName());
		com.calsanor.env.loadAssetManager(getAssets());
		com.galriren.env.loadAssetManager(getAssets());
		// This bridge gets the activity itself, not an asset manager, so it must close here before
		// the activity is gone.
		com.talralin.env.open(this);
		SSIAP.open(this);
	}

	@Override
	protected void onDestroy() {
		// SSIAP is closed first, while the bridges still hold their asset managers and the
		// activity; then each bridge lets go of what onCreate handed it.
		SSIAP.close();
		com.calsanor.env.unloadAssetManager();
		com.galriren.env.unloadAssetManager();
		com.talralin.env.close();
		super.onDestroy();
	}
}
