/*
 * Runs the billing bridge end to end in one test: a store with two products is registered and the
 * launcher started. Then come a product read, a purchase that the store answers unpaid, and an
 * incomplete-purchase query, each followed by a line of SSIAP's state, sub-state and last error.
 * Answers from background work arrive only when the main looper is idled, which poll does between
 * its checks.
 */
package com.torsavio.ssb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import kr.co.torsavio.superstar.SSIAP;
import kr.co.torsavio.superstar.SSIAPActivity;

/**
 * The start (README): the launcher under Robolectric with the billing stand-in as the Play Store,
 * then SSIAP called as the game's native code calls it, printing each step's state.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	static void print(String step) {
		System.out.println(step + ": state " + SSIAP.getState() + ", sub-state " + SSIAP.getSubState()
				+ ", last error " + SSIAP.getLastError());
	}

	/** The game polls getState; here the main looper runs between polls. */
	static void poll(int whileState) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds, so a state that never changes ends the
		// wait instead of hanging, and print shows whatever state remains.
		for (int i = 0; i < 500 && SSIAP.getState() == whileState; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void run() throws Exception {
		StandInBillingService store = StandInBillingService.register((Application) RuntimeEnvironment.getApplication());
		// Micros are millionths of the currency unit: 990000 is 0.99 and, for the second product,
		// 12000000000 is 12000.
		store.addProduct("{\"productId\":\"gem_small\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
				+ "\"price_currency_code\":\"USD\",\"title\":\"Small gem pack\",\"description\":\"10 gems\"}");
		store.addProduct("{\"productId\":\"gem_large\",\"type\":\"inapp\",\"price\":\"₩12,000\",\"price_amount_micros\":12000000000,"
				+ "\"price_currency_code\":\"KRW\",\"title\":\"Large gem pack\",\"description\":\"150 gems\"}");

		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		print("open, available " + SSIAP.isAvailable());

		String[] products = { "gem_small", "gem_large" };
		SSIAP.readProductInfos(products);
		poll(SSIAP.STATE_READ_PRODUCT_WAIT);
		print("readProductInfos");
		for (String id : products) {
			System.out.println("  " + id + ": " + SSIAP.getPriceCurrencyString(id) + ", symbol "
					+ SSIAP.getPriceSymbolWithoutCurrencyCode(id) + ", amount " + SSIAP.getPriceAmountLocalizedString(id)
					+ ", rounded " + SSIAP.getPriceAmountAdvanced(id, 1, SSIAP.PRICE_AMOUNT_OPTION_ROUND));
		}
		SSIAP.finishReadProductInfos();
		print("finishReadProductInfos");

		SSIAP.startPurchaseFlow("gem_small");
		print("startPurchaseFlow gem_small");
		// Under Robolectric the purchase screen is only recorded as started; building
		// SSIAPActivity from that intent is what runs it.
		Intent started = shadowOf(app.get()).getNextStartedActivity();
		store.answerPurchaseScreen(Robolectric.buildActivity(SSIAPActivity.class, started).setup().get());
		print("store answered (unpaid)");
		SSIAP.finishPurchase();
		print("finishPurchase");

		SSIAP.startIncompletePurchaseFlow();
		// The query answers in the background, so the state stays STATE_NONE until poll has idled
		// the looper enough; clearState afterwards returns SSIAP to rest before close.
		poll(SSIAP.STATE_NONE);
		print("startIncompletePurchaseFlow");
		SSIAP.clearState();

		app.destroy();
		print("close");
	}
}
