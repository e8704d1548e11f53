/*
 * Serves, under Robolectric, a billing service backed by an in-memory catalogue and a map of owned
 * purchases. getBuyIntent hands out a purchase-screen intent, and answerPurchaseScreen answers it,
 * storing the signed purchase. getPurchases lists the stored purchases, and consumePurchase
 * removes one by its token.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Stand-in for Google Play's in-app billing service (API version 3), which can't be had here: a
 * catalogue of products and the purchases that the account owns, served under Robolectric as the
 * service behind the billing bind intent. Its purchase screen answers unpaid (cancelled) unless
 * the test itself calls setPaying(true); paid purchases are signed with the key the test hands it.
 */
public class StandInBillingService extends IInAppBillingService.Stub {

    static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

    final Application mApplication;
    final Map<String, String> mCatalogue = new LinkedHashMap<String, String>();
    final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    PrivateKey mSigningKey;
    boolean mPaying = false;
    int mOrders = 0;

    StandInBillingService(Application application) {
        mApplication = application;
    }

    /** Serves a new store, with nothing in it, as the service behind the billing bind intent. */
    public static StandInBillingService register(Application application) {
        StandInBillingService store = new StandInBillingService(application);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
        return store;
    }

    /** Adds a product's details JSON (productId, type, price, price_amount_micros, ...). */
    public synchronized void addProduct(String skuDetailsJson) throws JSONException {
        mCatalogue.put(new JSONObject(skuDetailsJson).getString("productId"), skuDetailsJson);
    }

    public void setPaying(boolean paying) { mPaying = paying; }
    public void setSigningKey(PrivateKey key) { mSigningKey = key; }

    /** The owned purchase of sku as {purchase JSON, signature, token}, or null. */
    public synchronized String[] owned(String sku) { return mOwned.get(sku); }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Unlike Play's service, which also supports the "subs" type and API versions above 3,
        // this answers 3 (billing unavailable) for anything but API version 3 with type "inapp".
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalogue.containsKey(sku)) details.add(mCatalogue.get(sku));
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        int response = !mCatalogue.containsKey(sku) ? 4 : mOwned.containsKey(sku) ? 7 : 0;
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", response);
        if (response == 0) {
            Intent screen = new Intent(PURCHASE_SCREEN).putExtra("packageName", packageName)
                    .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mApplication, 0, screen,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return answer;
    }

    /**
     * Answers the purchase screen that activity started, as the store would: cancelled, or when
     * paying, a purchase that the account owns from then on.
     */
    public void answerPurchaseScreen(Activity activity) throws Exception {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent screen = started.intent;
        Intent data = new Intent();
        if (!mPaying) {
            data.putExtra("RESPONSE_CODE", 1);
            shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, data);
            return;
        }
        String token = UUID.randomUUID().toString();
        JSONObject purchase = new JSONObject()
                .put("orderId", "stand-in-order." + (++mOrders))
                .put("packageName", screen.getStringExtra("packageName"))
                .put("productId", screen.getStringExtra("sku"))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", screen.getStringExtra("developerPayload"))
                .put("purchaseToken", token);
        String json = purchase.toString();
        String signature = sign(json);
        synchronized (this) {
            mOwned.put(screen.getStringExtra("sku"), new String[] { json, signature, token });
        }
        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", json);
        data.putExtra("INAPP_DATA_SIGNATURE", signature);
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, data);
    }

    String sign(String data) throws Exception {
        // With no key set, the signature is an empty string, whereas Play always signs purchase
        // data.
        if (mSigningKey == null) return "";
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(mSigningKey);
        sig.update(data.getBytes());
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The type and continuationToken are ignored here, so every owned purchase comes back in
        // one page, whereas Play filters by type.
        ArrayList<String> skus = new ArrayList<String>(mOwned.keySet());
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : mOwned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            if (owned.getValue()[2].equals(purchaseToken)) {
                mOwned.remove(owned.getKey());
                return 0;
            }
        }
        return 8;
    }
}
