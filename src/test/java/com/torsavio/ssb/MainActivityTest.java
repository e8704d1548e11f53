/*
 * Checks the launcher's lifecycle against billing and the three env bridges. With a store
 * registered, onCreate leaves SSIAP available and hands the env classes the activity's
 * AssetManager and the activity itself, and onDestroy empties all of them. With no store
 * registered, SSIAP still opens but records that billing is not available.
 */
package com.torsavio.ssb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import kr.co.torsavio.superstar.SSIAP;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startOpensBillingAndHandsTheNativeLibrariesTheirParts() {
		StandInBillingService.register((Application) RuntimeEnvironment.getApplication());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		assertEquals("com.torsavio.ssb", activity.getPackageName());
		assertTrue(SSIAP.isAvailable());
		// assertSame, so the very instance from getAssets must be handed over, not an equal one.
		assertSame(activity.getAssets(), com.calsanor.env.getAssetManager());
		assertSame(activity.getAssets(), com.galriren.env.getAssetManager());
		assertSame(activity, com.talralin.env.getContext());

		controller.destroy();
		assertFalse(SSIAP.isOpened());
		assertNull(com.calsanor.env.getAssetManager());
		assertNull(com.galriren.env.getAssetManager());
		assertNull(com.talralin.env.getContext());
	}

	@Test
	public void withoutPlayStoreBillingIsNotAvailable() {
		// No store is registered, so no service answers the billing bind action and setup fails
		// before onCreate returns; the state can be checked without idling the looper.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

		assertTrue(SSIAP.isOpened());
		assertFalse(SSIAP.isAvailable());
		assertEquals(SSIAP.STATE_EXCEPT, SSIAP.getState());
		assertEquals(SSIAP.ERROR_IAP_NOT_AVAILABLE, SSIAP.getLastError());
		controller.destroy();
	}
}
