/*
 * Wraps the Play billing service's AIDL interface: startSetup binds it and stores the binder in
 * mService, which every later call uses, so setup must have connected first, and dispose clears
 * it. A purchase is started by launchPurchaseFlow and ended by handleActivityResult, which share
 * mRequestCode and mPurchaseListener. The inventory and consume calls run on a new thread and post
 * their answer back through a Handler on the calling thread's looper. Purchases from both the
 * purchase screen and the owned list go through verifyPurchase, against the base64 public key
 * given to the constructor, before they count as successful.
 */
package kr.co.torsavio.superstar.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3). Setup binds the service; the
 * calls then run on it, and each purchase that it returns is checked against the app's public key.
 */
public class IabHelper {

    /**
     * Codes 0 and 3 are ones the store itself returns; the negative codes are made on this side,
     * so a listener can tell the helper's own failures from the store's by sign.
     */
    public static final int BILLING_API_VERSION = 3;
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Setup, purchase and owned-purchase calls all pass this type, so "inapp" is the only kind of
     * item this helper buys or lists.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Bundle keys of the service's requests and replies; a key that does not match makes getInt
     * read 0 and getStringArrayList read null.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Setting the package limits the bind intent to the Play Store's service rather than any app
     * that declares the same action.
     */
    public static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String BILLING_SERVICE_PACKAGE = "com.android.vending";

    /**
     * Holds the application context from the constructor, so the binding belongs to the process
     * and not to the activity that was passed in.
     */
    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog = false;
    String mDebugTag = "IabHelper";
    /**
     * Null until onServiceConnected and again after a disconnect or dispose; getSkus,
     * launchPurchaseFlow and the worker threads call it directly.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Set together by launchPurchaseFlow and read by handleActivityResult, which clears the
     * listener, so a second result with the same code is reported to no one.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * Binds the billing service and reports whether it supports in-app items. With no service to
     * bind, billing is reported unavailable at once.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION);
        serviceIntent.setPackage(BILLING_SERVICE_PACKAGE);
        // An empty query means no installed service handles the billing action: the listener is
        // then called before startSetup returns, nothing is bound and mServiceConn stays null, so
        // dispose does not unbind.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }

        // Android delivers these callbacks on the main thread, so when the bind goes through, the
        // setup result arrives only after startSetup has returned.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // The store's code serves as both response and raw response: 0 is success, and
                    // any other code, including -1001 for a RemoteException, reaches the listener
                    // as a failure while mService stays set.
                    response = mService.isBillingSupported(BILLING_API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("Setup finished, response: " + response);
                listener.onIabSetupFinished(new IabResult(response, response, "Setup: " + response));
            }
        };
        // BIND_AUTO_CREATE starts the service if needed; the listener is called later, from
        // onServiceConnected.
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        // Unbinds only when startSetup created a connection; after dispose a matching activity
        // result still returns true but has no listener to report to.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Puts the store's details of the given skus into out, keyed by sku, and returns the store's
     * response code.
     */
    public int getSkus(String itemType, ArrayList<String> skus, Hashtable<String, SkuDetails> out)
            throws RemoteException, JSONException {
        Bundle query = new Bundle();
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
        // out is only added to: on a non-OK response nothing is put, and an entry whose sku is
        // already in out is replaced.
        Bundle details = mService.getSkuDetails(BILLING_API_VERSION, mContext.getPackageName(), itemType, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) return response;

        // Each answer is keyed by the sku parsed from its own JSON, so the answers' order need not
        // match skus; a JSONException stops the loop and leaves out partly filled.
        for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            SkuDetails d = new SkuDetails(itemType, json);
            out.put(d.getSku(), d);
        }
        return response;
    }

    /**
     * Starts the store's purchase screen for result; its answer comes back through
     * handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // extraData is the developer payload that the store keeps in the purchase JSON.
            Bundle buyIntentBundle = mService.getBuyIntent(BILLING_API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, response, "Unable to buy item: " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // The code and listener are recorded before the screen starts, so handleActivityResult
            // can match them; if starting throws, the catch drops the listener again.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e), null);
        }
    }

    /**
     * Ends the purchase flow started with requestCode and tells its listener how it ended; any
     * other request code is not the helper's and returns false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for any other request code is left for the caller's own handling, and the
        // pending listener stays set.
        if (requestCode != mRequestCode) return false;

        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            // A missing RESPONSE_CODE extra reads as 0, so RESULT_OK without the extra goes on to
            // parsing and verification.
            int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
                String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
                try {
                    // The purchase is parsed first so the failure message can name its sku; a
                    // parse error, or null purchase data, lands in the catch as -1002 with the
                    // store's code kept as raw.
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    // Verified keeps response 0; unverified gets -1003 with raw 0, so isSuccess is
                    // false and the listener receives a null purchase.
                    result = verifyPurchase(purchaseData, signature)
                            ? new IabResult(response, response, "Success")
                            : new IabResult(IABHELPER_VERIFICATION_FAILED, response, "Signature verification failed for sku " + purchase.getSku());
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, response, "Failed to parse purchase data.");
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // The screen closed normally but the store reported an error: its own code becomes
                // the response.
                result = new IabResult(response, response, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancel overrides the store's code: RESULT_CANCELED with RESPONSE_CODE 7 gives
                // response -1005 and raw 7.
                result = new IabResult(IABHELPER_USER_CANCELLED, response, "User canceled.");
            } else {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, response, "Unknown purchase response.");
            }
        }
        logDebug("Purchase result: " + result);

        // The listener is taken and cleared before it is called, so a callback that starts a new
        // flow keeps its new listener.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (listener != null) listener.onIabPurchaseFinished(result, result.isSuccess() ? purchase : null);
        return true;
    }

    /**
     * Reads the purchases that the account owns on a worker thread and answers on the caller's
     * looper; a purchase whose signature does not verify is left out and fails the result.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // The handler binds to the caller's looper, so this must be called on a thread that has
        // one, such as the main thread.
        final Handler handler = new Handler(Looper.myLooper());
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    // Any exception from the query becomes -1001, and the listener still gets inv
                    // with whatever was added before the failure.
                    result = queryPurchases(inv);
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                }
                final IabResult result_f = result;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result_f, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through owned purchases: each reply carries a page and a continuation token, and the
     * loop ends when the token is null or empty; a non-OK code on any page returns at once,
     * leaving earlier pages in inv.
     */
    IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
        boolean verified = true;
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(BILLING_API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, response, "Error refreshing inventory.");

            ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The two lists are parallel, with signature i belonging to data i; an unverified
            // entry is skipped but the loop goes on, so three owned purchases with the second
            // failing leave two in inv and a -1003 result.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
                } else {
                    verified = false;
                }
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));

        // The verification failure is reported only after every page has been read and the
        // verified purchases added.
        if (!verified) return new IabResult(IABHELPER_VERIFICATION_FAILED, IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verifying purchases).");
        return new IabResult(BILLING_RESPONSE_RESULT_OK, BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Consumes the purchase at the store on a worker thread and answers on the caller's looper.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Same looper rule as queryInventoryAsync; the token comes from the purchase JSON's
        // purchaseToken and the store's code is passed through, 0 meaning consumed.
        final Handler handler = new Handler(Looper.myLooper());
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    int response = mService.consumePurchase(BILLING_API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response, "Consume " + purchase.getSku() + ": " + response);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
                }
                final IabResult result_f = result;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result_f);
                    }
                });
            }
        }).start();
    }

    /**
     * True when signature is the store's SHA1withRSA signature of signedData under the app's
     * public key; a key or signature that does not decode counts as not verified.
     */
    boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded on every call; a key that does not decode or parse makes every
            // purchase fail verification, and so does null data or a null or undecodable
            // signature.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(mDebugTag, "Purchase verification failed: " + e);
            return false;
        }
    }

    void logDebug(String msg) {
        // Prints only after enableDebugLogging turns it on; verifyPurchase logs its errors with
        // Log.e regardless.
        if (mDebugLog) Log.d(mDebugTag, msg);
    }
}
