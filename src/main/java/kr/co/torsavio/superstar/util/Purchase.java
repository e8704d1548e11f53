package kr.co.torsavio.superstar.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reported it; the JSON and the signature are kept for verification and
 * receipts.
 */
public class Purchase {

    String mItemType;
    String mSku;
    String mToken;
    String mOriginalJson;
    String mSignature;

	/**
	 * The purchase JSON must parse, or a JSONException is thrown; the original string and the
	 * signature are kept as the store sent them.
	 */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
    {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        // optString gives an empty string, not null, when the key is missing.
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
    public String getSku() { return mSku; }
    public String getToken() { return mToken; }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
