/*
 * Drives SSIAP through the launcher against a registered store of 27 products: bulk product reads,
 * price formatting, purchases that succeed, fail or are cancelled, recovery of incomplete
 * purchases, and closing during a purchase. Each test launches the app itself. @After destroys the
 * app and puts back SSIAP's public key, which launch overwrites when it is given a key pair.
 * Answers computed off the main thread reach SSIAP only while idleWhile runs the main looper.
 */
package kr.co.torsavio.superstar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.StandInBillingService;
import com.torsavio.ssb.MainActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * SSIAP as the game's native code calls it, from the launcher's SSIAP.open on, with the
 * billing stand-in as the Play Store.
 */
@RunWith(RobolectricTestRunner.class)
public class SSIAPTest {

	/**
	 * Captured when the class loads, so close can restore the key after tests that swap in a
	 * generated one.
	 */
	static final String SSIAP_KEY = SSIAP.mBase64EncodedPublicKey;

	StandInBillingService store;
	ActivityController<MainActivity> app;

	@Before
	public void registerStore() throws Exception {
		store = StandInBillingService.register((Application) RuntimeEnvironment.getApplication());
		// Twenty-five skus of one price, so a single read can ask for all of them.
		for (int i = 0; i < 25; i++) store.addProduct(product("gem" + i, "$1.99", 1990000, "USD"));
		store.addProduct(product("maple", "CA$1.24", 1234000, "CAD"));
		store.addProduct(product("odd", "1.50 XX", 1500000, "XX"));
	}

	@After
	public void close() {
		if (app != null) app.destroy();
		SSIAP.mBase64EncodedPublicKey = SSIAP_KEY;
	}

	/**
	 * JSON fields are put in a fixed order, so the test's exact string comparison shows that
	 * getSkuDetail returns the store's JSON unchanged.
	 */
	static String product(String sku, String price, long micros, String currency) throws Exception {
		return new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
				.put("price_amount_micros", micros).put("price_currency_code", currency)
				.put("title", sku).put("description", "").toString();
	}

	/** Starts the app; with a key pair, SSIAP checks purchases with its public half. */
	void launch(KeyPair keys) {
		if (keys != null) {
			// The store signs with the private half and SSIAP checks with the public half, so
			// purchases verify; with null, both keep whatever they had.
			SSIAP.mBase64EncodedPublicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
			store.setSigningKey(keys.getPrivate());
		}
		app = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(SSIAP.isAvailable());
	}

	static KeyPair keys() throws Exception {
		return KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	/** Idles the main looper, where the background work answers, while waiting holds: five seconds at most. */
	static void idleWhile(BooleanSupplier waiting) throws InterruptedException {
		// Rechecked every round; when the five seconds run out the loop simply ends, and the
		// test's next assertion reports the state it found.
		for (long end = System.currentTimeMillis() + 5000; waiting.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** startPurchaseFlow, then Android launches the SSIAPActivity that it started. */
	SSIAPActivity purchase(String sku) {
		SSIAP.startPurchaseFlow(sku);
		assertEquals(SSIAP.STATE_PURCHASE_WAIT, SSIAP.getState());
		// The start is only recorded, so the SSIAPActivity is built from the recorded intent to
		// run the screen.
		Intent started = shadowOf(app.get()).getNextStartedActivity();
		return Robolectric.buildActivity(SSIAPActivity.class, started).setup().get();
	}

	@Test
	public void readsProductsInBatchesThenErasesAndClearsThem() throws Exception {
		launch(null);
		String[] ids = new String[25];
		for (int i = 0; i < ids.length; i++) ids[i] = "gem" + i;
		SSIAP.readProductInfos(ids);
		// The read is asynchronous: it stays in STATE_READ_PRODUCT_WAIT until the looper is idled.
		assertEquals(SSIAP.STATE_READ_PRODUCT_WAIT, SSIAP.getState());
		idleWhile(() -> SSIAP.getState() == SSIAP.STATE_READ_PRODUCT_WAIT);

		assertEquals(SSIAP.STATE_READ_PRODUCT_COMPLETE, SSIAP.getState());
		assertTrue(SSIAP.isReadedProductInfos());
		for (String id : ids) assertEquals(product(id, "$1.99", 1990000, "USD"), SSIAP.getSkuDetail(id));
		SSIAP.finishReadProductInfos();
		assertTrue(SSIAP.isDone());

		// An unknown id in the list is accepted and leaves the other entries in place.
		SSIAP.eraseProductInfos(new String[] { "gem0", "unknown" });
		assertNull(SSIAP.getSkuDetail("gem0"));
		assertEquals(product("gem1", "$1.99", 1990000, "USD"), SSIAP.getSkuDetail("gem1"));
		SSIAP.clearProductInfos();
		assertNull(SSIAP.getSkuDetail("gem1"));
		assertFalse(SSIAP.isReadedProductInfos());
	}

	@Test
	public void cancelledReadEndsAsCanceledAndIsFinished() {
		launch(null);
		SSIAP.readProductInfos(new String[] { "gem0" });
		// Cancelled before the looper ever runs, so the read ends with the canceled error;
		// finishReadProductInfos then resets both state and error.
		SSIAP.cancelReadProductInfos();
		assertEquals(SSIAP.STATE_READ_PRODUCT_EXCEPT, SSIAP.getState());
		assertEquals(SSIAP.ERROR_PRODUCT_APPLICATION_CANCELED, SSIAP.getLastError());
		SSIAP.finishReadProductInfos();
		assertEquals(SSIAP.STATE_NONE, SSIAP.getState());
		assertEquals(SSIAP.ERROR_NONE, SSIAP.getLastError());
	}

	@Test
	public void pricesFollowTheRoundingOptionsAndCurrency() throws Exception {
		launch(null);
		SSIAP.readProductInfos(new String[] { "maple", "odd" });
		idleWhile(() -> SSIAP.getState() == SSIAP.STATE_READ_PRODUCT_WAIT);

		// 1234000 micros is 1.234; with 2 digits, NONE truncates to 1.23, ROUND gives 1.23 and
		// UPPER 1.24; ROUND with 1 digit gives 1.2, and 0 digits leaves 1.234.
		assertEquals(1.234, SSIAP.getPriceAmount("maple"), 1e-9);
		assertEquals(1.23, SSIAP.getPriceAmountAdvanced("maple", 2, SSIAP.PRICE_AMOUNT_OPTION_NONE), 1e-9);
		assertEquals(1.23, SSIAP.getPriceAmountAdvanced("maple", 2, SSIAP.PRICE_AMOUNT_OPTION_ROUND), 1e-9);
		assertEquals(1.24, SSIAP.getPriceAmountAdvanced("maple", 2, SSIAP.PRICE_AMOUNT_OPTION_UPPER), 1e-9);
		assertEquals(1.2, SSIAP.getPriceAmountAdvanced("maple", 1, SSIAP.PRICE_AMOUNT_OPTION_ROUND), 1e-9);
		assertEquals(1.234, SSIAP.getPriceAmountAdvanced("maple", 0, SSIAP.PRICE_AMOUNT_OPTION_UPPER), 1e-9);
		assertEquals("CA$1.24", SSIAP.getPriceCurrencyString("maple"));
		assertEquals("CA$", SSIAP.getPriceSymbol("maple"));
		assertEquals("$", SSIAP.getPriceSymbolWithoutCurrencyCode("maple"));
		// The localized amount is 1.24, not 1.234, so it is taken from the store's price string
		// and not from the micros.
		assertEquals("1.24", SSIAP.getPriceAmountLocalizedString("maple"));

		// an unknown currency code has no symbol: the whole price string stays
		assertEquals("", SSIAP.getPriceSymbol("odd"));
		assertEquals("1.50 XX", SSIAP.getPriceAmountLocalizedString("odd"));

		// An unknown sku gives 0.0 for the amount and null for every string.
		assertEquals(0.0, SSIAP.getPriceAmountAdvanced("unknown", 2, SSIAP.PRICE_AMOUNT_OPTION_UPPER), 0.0);
		assertNull(SSIAP.getPriceCurrencyString("unknown"));
		assertNull(SSIAP.getPriceSymbol("unknown"));
		assertNull(SSIAP.getPriceAmountLocalizedString("unknown"));
	}

	@Test
	public void paidPurchaseIsVerifiedReadAndConsumedAtTheStore() throws Exception {
		launch(keys());
		store.setPaying(true);
		// The token passed here comes back as developerPayload in the purchase data.
		SSIAP.setStoreAuthToken("auth-token");
		store.answerPurchaseScreen(purchase("gem3"));

		assertEquals(SSIAP.STATE_PURCHASE_COMPLETE, SSIAP.getState());
		String[] owned = store.owned("gem3");
		assertEquals(owned[0], SSIAP.getPurchaseData());
		assertEquals(owned[1], SSIAP.getDataSignature());
		assertEquals("auth-token", new JSONObject(owned[0]).getString("developerPayload"));
		// The receipt is the bytes of the purchase JSON as JSONObject writes it out again.
		assertArrayEquals(new JSONObject(owned[0]).toString().getBytes(), SSIAP.getReceipt());
		assertEquals(SSIAP.getReceipt().length, SSIAP.getReceiptLength());
		assertFalse(SSIAP.isIncompletePurchase());

		assertTrue(SSIAP.finishPurchase());
		// Consumption runs in the background, so the store drops gem3 only once the looper has
		// been idled.
		idleWhile(() -> store.owned("gem3") != null);
		assertNull(store.owned("gem3"));
		assertTrue(SSIAP.isDone());
	}

	@Test
	public void unpaidUnknownOwnedUnverifiedAndMarketErrorPurchasesEndWithoutTransaction() throws Exception {
		launch(keys());
		// Without setPaying, the store answers unpaid, which ends as a cancel with no purchase
		// data kept.
		store.answerPurchaseScreen(purchase("gem0"));
		assertEquals(SSIAP.STATE_PURCHASE_CANCEL, SSIAP.getState());
		assertNull(SSIAP.getPurchaseData());
		assertTrue(SSIAP.finishPurchase());
		assertTrue(SSIAP.isDone());

		purchase("unknown");
		// purchase still sees PURCHASE_WAIT; the market failure for the unknown sku appears only
		// once SSIAPActivity has run.
		assertEquals(SSIAP.STATE_PURCHASE_MARKET_FAILURE, SSIAP.getState());
		assertTrue(SSIAP.finishPurchase());
		assertTrue(SSIAP.isDone());

		// owned at the store but dropped here: the store refuses to sell it again
		store.setPaying(true);
		store.answerPurchaseScreen(purchase("gem1"));
		// Drops the pending purchase locally without consuming it, so gem1 stays owned at the
		// store.
		SSIAP.forceClearPurchase();
		assertTrue(SSIAP.isDone());
		purchase("gem1");
		assertEquals(SSIAP.STATE_PURCHASE_EXCEPT, SSIAP.getState());
		assertEquals(SSIAP.ERROR_VERIFY_PURCHASE_FAILED_GOOGLE_IABV3_ALREADY_OWNED, SSIAP.getLastError());
		assertTrue(SSIAP.finishPurchase());
		assertTrue(SSIAP.isDone());

		// paid, but signed with a key that is not the app's
		store.setSigningKey(keys().getPrivate());
		// The new private key no longer matches SSIAP's public half, so verification fails, is
		// reported as a market failure, and no data is kept.
		store.answerPurchaseScreen(purchase("gem2"));
		assertEquals(SSIAP.STATE_PURCHASE_MARKET_FAILURE, SSIAP.getState());
		assertNull(SSIAP.getPurchaseData());
		assertTrue(SSIAP.finishPurchase());

		// a screen that is cancelled with the store's "already owned" answer is a market error
		Activity screen = purchase("gem4");
		// The screen's own request is fetched so it can be answered by hand with a chosen result
		// code.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 7));
		assertEquals(SSIAP.STATE_PURCHASE_EXCEPT, SSIAP.getState());
		assertEquals(SSIAP.ERROR_VERIFY_PURCHASE_FAILED_GOOGLE_IABV3_ALREADY_OWNED, SSIAP.getLastError());
	}

	@Test
	public void purchaseThatDoesNotVerifyUnderSSIAPsKeyFails() throws Exception {
		launch(null);
		// launch(null) leaves SSIAP's key unchanged while the store signs with a fresh key, so the
		// signature cannot verify.
		store.setSigningKey(keys().getPrivate());
		store.setPaying(true);
		store.answerPurchaseScreen(purchase("gem0"));

		assertEquals(SSIAP.STATE_PURCHASE_MARKET_FAILURE, SSIAP.getState());
		assertNull(SSIAP.getPurchaseData());
		assertTrue(SSIAP.finishPurchase());
		assertTrue(SSIAP.isDone());
	}

	@Test
	public void incompletePurchasesAreQueuedOnceAndConsumed() throws Exception {
		launch(keys());
		SSIAP.startIncompletePurchaseFlow();
		idleWhile(() -> SSIAP.getState() == SSIAP.STATE_NONE);
		// With nothing owned, the query ends as EMPTY; clearState returns to STATE_NONE so the
		// next wait works.
		assertEquals(SSIAP.STATE_INCOMPLETE_PURCHASE_EMPTY, SSIAP.getState());
		SSIAP.clearState();

		// paid, then the game went away before finishing it
		store.setPaying(true);
		store.answerPurchaseScreen(purchase("gem5"));
		SSIAP.forceClearPurchase();

		SSIAP.startIncompletePurchaseFlow();
		idleWhile(() -> SSIAP.getState() == SSIAP.STATE_NONE);
		assertEquals(SSIAP.STATE_INCOMPLETE_PURCHASE_COMPLETE, SSIAP.getState());
		assertTrue(SSIAP.isIncompletePurchase());
		assertEquals("gem5", SSIAP.getSkuFromIncompletePurchase());
		assertEquals(store.owned("gem5")[0], SSIAP.getPurchaseData());

		SSIAP.startIncompletePurchaseFlow();
		idleWhile(() -> SSIAP.getState() == SSIAP.STATE_INCOMPLETE_PURCHASE_COMPLETE);
		// The purchase already handed over is not reported again: a second query ends as NOTFOUND.
		assertEquals(SSIAP.STATE_INCOMPLETE_PURCHASE_NOTFOUND, SSIAP.getState());

		// finishPurchase still consumes gem5 at the store.
		assertTrue(SSIAP.finishPurchase());
		idleWhile(() -> store.owned("gem5") != null);
		assertNull(store.owned("gem5"));
		assertTrue(SSIAP.isDone());
	}

	@Test
	public void closeDuringPurchaseEndsTheFlow() {
		launch(null);
		SSIAPActivity screen = purchase("gem0");
		assertTrue(SSIAPActivity.isLaunched());

		// Closing while SSIAPActivity is on screen finishes it, clears its flags and leaves SSIAP
		// closed and unavailable.
		SSIAP.close();
		assertTrue(screen.isFinishing());
		assertFalse(SSIAPActivity.isOpened());
		assertFalse(SSIAPActivity.mIsCalled);
		assertFalse(SSIAP.isOpened());
		assertFalse(SSIAP.isAvailable());
		assertEquals(SSIAP.STATE_CLOSED, SSIAP.getState());
	}
}
