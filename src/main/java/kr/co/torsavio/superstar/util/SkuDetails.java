/*
 * Parses one SKU details JSON string, keeping the raw string, the parsed JSONObject and a few
 * fields read from it; the getters return these stored values, and toString puts a prefix before
 * the raw string.
 */
package kr.co.torsavio.superstar.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	
    String mItemType;
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
	String mDescription;
    String mJsonStr;
    JSONObject mJsonObj;
    
	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException
    {
        mItemType = itemType;
        mJsonStr = jsonSkuDetails;
        // Malformed JSON throws JSONException out of the constructor, but optString returns an
        // empty string for a missing key, so a missing field does not fail.
        mJsonObj = new JSONObject(mJsonStr);
        mSku = mJsonObj.optString("productId");
        mType = mJsonObj.optString("type");
        mPrice = mJsonObj.optString("price");
        mTitle = mJsonObj.optString("title");
        mDescription = mJsonObj.optString("description");
    }
	
	public SkuDetails(String jsonSkuDetails) throws JSONException
    {
        // The item type defaults to "inapp".
        this("inapp", jsonSkuDetails);
    }
	
    public String getDescription() { return mDescription; }
    public JSONObject getJson() { return mJsonObj; }
    public String getJsonStr() { return mJsonStr; }
    public String getPrice() { return mPrice; }
    public String getSku() { return mSku; }
    public String getTitle() { return mTitle; }
    public String getType() { return mType; }
    
    @Override
    public String toString() {
        return "SkuDetails:" + mJsonStr;
    }
    
}
