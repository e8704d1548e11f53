/*
 * Runs one in-app purchase at a time and reports its outcome only through SSIAP's static fields
 * (mState, mSubState, mLastErrorCode), which the caller reads afterwards. launchPurchaseActivity
 * marks the flow opened and starts this activity with the SKU; onCreate registers the instance and
 * starts the purchase through SSIAP.mHelper; onActivityResult hands the store's reply back to that
 * helper; the listener maps the result to a state and then closes the activity.
 */
package kr.co.torsavio.superstar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import kr.co.torsavio.superstar.util.IabHelper;
import kr.co.torsavio.superstar.util.IabResult;
import kr.co.torsavio.superstar.util.Purchase;

public class SSIAPActivity extends Activity{
	
	// request code used for the purchase flow
	private static final int IAB_RQ_PURCHASE = SSIAP.REQUEST_PURCHASE;
	
	/**
	 * The static fields are shared by every instance: mIsOpened blocks a second launch until
	 * closePurchaseActivity runs, and mIsCalled marks that the purchase flow has already been
	 * started.
	 */
	protected static SSIAPActivity mInstance = null;
	protected static boolean mIsOpened = false;
	protected static boolean mIsCalled = false;
	
	/**
	 * The flag is cleared even when no instance is registered, so a later launch can still
	 * proceed.
	 */
	public static void closePurchaseActivity(){
		if (mIsOpened){
			mIsOpened = false;
			if (mInstance != null){
				mInstance.finish();
			}
		} 
	}
	
	public static SSIAPActivity getPurchaseActivity(){
		if (null != mInstance){
			return mInstance;
		}
		else{
			Log.e("SSIAP-java", "SSIAPActivity is null");
			return null;
		}
	}

	public static boolean isLaunched(){
		
		// mIsOpened alone is already true between startActivity and onCreate; this also needs
		// onCreate to have registered the instance.
		if ((null != mInstance) && (SSIAPActivity.isOpened())){
			return true;
		}
		else{
			return false;
		}
		
	}
	
	public static boolean isOpened(){
		return mIsOpened;
	}
	
	public static void launchPurchaseActivity(Context context, String sku) {
		// A call made while a purchase is open is ignored; the flag is set before startActivity so
		// that a repeated call is dropped at once.
		if (mIsOpened == false){
			mIsOpened = true;
			Intent intent = new Intent(context, SSIAPActivity.class);
			intent.putExtra("productId", sku);
			
			context.startActivity(intent);
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( IAB_RQ_PURCHASE == requestCode ){
				// Purchase replies go to the helper first; only a reply it does not handle reaches
				// the default handling.
				if (!SSIAP.mHelper.handleActivityResult(IAB_RQ_PURCHASE, resultCode, data)) {
					super.onActivityResult(requestCode, resultCode, data);
				}
		}
		else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When no launch is pending, for example when the activity is created again after
		// closePurchaseActivity, it finishes without touching any purchase state.
		if (isOpened()){
			mInstance = this;
		}
		else{
			finish();
			return;
		}
		
		if (mIsCalled){
			// 상점 창을 보여준 상태에서 잠시 idle 상태로 돌아간 경우. 이미 호출 중이므로 넘어간다.
		}
		else{
			// SSIAP reports a flow that is already running, but this activity has not started it,
			// so the attempt ends with ERROR_BADLOGIC.
			if (SSIAP.mIsCallPurchaseFlow){
				// 윈도우 상태가 안 맞음.. 종료 처리한다.
				SSIAP.mLastErrorCode = SSIAP.ERROR_BADLOGIC;
				SSIAP.mState = SSIAP.STATE_PURCHASE_EXCEPT;
				SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_DONE; 
				finish();
				return;
			}
			else{
				String sku = this.getIntent().getStringExtra("productId");
				
				// Both flags are set before the helper is called, so an onCreate that runs again
				// during the flow takes the mIsCalled branch and does not start a second purchase.
				SSIAP.mIsCallPurchaseFlow = true;
				mIsCalled = true;
				SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_MAINFLOW;
				
				SSIAP.mHelper.launchPurchaseFlow(this, sku, IAB_RQ_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
					
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase info) {
						// Both flags are cleared first, whatever the result, so the next purchase
						// can start.
						SSIAP.mIsCallPurchaseFlow = false;
						mIsCalled = false;
						if (result.isSuccess()) {
							try {
								// The counter is raised before the insert, so each recorded
								// transaction gets a new number; from 0 the first purchase is
								// stored as 1.
								SSIAP.mTransactionHandlingCounter++;
								SSIAP.insertTransaction(SSIAP.mTransactionHandlingCounter, SSIAP.TYPE_DEFAULT, info);
								SSIAP.mState = SSIAP.STATE_PURCHASE_COMPLETE;
								SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_DONE;
							} catch (Exception e) {
								// A failed insert is still reported as finished, but as an
								// exception with ERROR_TRANSACTION_EXCEPT instead of a completed
								// purchase.
								e.printStackTrace();
								SSIAP.mState = SSIAP.STATE_PURCHASE_EXCEPT;
								SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_DONE; 
								SSIAP.mLastErrorCode = SSIAP.ERROR_TRANSACTION_EXCEPT;
							}
						} else {
							switch (result.getResponse()) {
							case IabHelper.IABHELPER_USER_CANCELLED:
								// A cancel whose raw response is 7 is treated the same way as case
								// 7 below.
								if (7 == result.getRawResponse()) {
									// 마켓 에러
									SSIAP.mState = SSIAP.STATE_PURCHASE_EXCEPT;
									SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_DONE; 
									SSIAP.mLastErrorCode = SSIAP.ERROR_VERIFY_PURCHASE_FAILED_GOOGLE_IABV3_ALREADY_OWNED;
									Log.w("SSIAP-java","startPurchaseFlow - market error:"+result.getResponse());
									break;
								}
								// 결제 취소.
								SSIAP.mState = SSIAP.STATE_PURCHASE_CANCEL;
								SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_DONE; 
								break;
							// Helper response 1 is recorded as a cancel, the same as a user
							// cancel.
							case 1:
				            	// 결제 취소.
								SSIAP.mState = SSIAP.STATE_PURCHASE_CANCEL;
								SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_DONE; 
								break;
							// These helper responses are all reported as a market failure and
							// logged as errors.
							case 3:
				            case 4:
				            case 5:
				            case 6:
				            case 8:
				            	// 치명 에러
								SSIAP.mState = SSIAP.STATE_PURCHASE_MARKET_FAILURE;
								SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_DONE; 
								Log.e("SSIAP-java","startPurchaseFlow - bad logic:"+result.getResponse());
								break;
				            case 7:
				            	// 마켓 에러
								SSIAP.mState = SSIAP.STATE_PURCHASE_EXCEPT;
								SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_DONE; 
								SSIAP.mLastErrorCode = SSIAP.ERROR_VERIFY_PURCHASE_FAILED_GOOGLE_IABV3_ALREADY_OWNED;
								Log.w("SSIAP-java","startPurchaseFlow - market error:"+result.getResponse());
								break;
							default:
								// Any other helper code falls back to the raw response: 1 means
								// cancel, 7 means the already-owned error, and any other value
								// means a market failure.
								switch (result.getRawResponse()) {
					            case 1:
									SSIAP.mState = SSIAP.STATE_PURCHASE_CANCEL;
									SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_DONE; 
					                break;

					            case 7:
									SSIAP.mState = SSIAP.STATE_PURCHASE_EXCEPT;
									SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_DONE; 
									SSIAP.mLastErrorCode = SSIAP.ERROR_VERIFY_PURCHASE_FAILED_GOOGLE_IABV3_ALREADY_OWNED;
									Log.e("SSIAP-java","startPurchaseFlow- market error:"+result.getResponse());
									break;
								default:
									SSIAP.mState = SSIAP.STATE_PURCHASE_MARKET_FAILURE;
									SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_DONE; 
									Log.e("SSIAP-java","startPurchaseFlow - unknown error:"+result.getResponse());
									break;
								}
								break;
							}
						}
						
						// Activity를 죽여 버린다.
						SSIAPActivity.closePurchaseActivity();
					}
				}, SSIAP.mStoreAuthToken);
			}
		}
	}

	@Override
	protected void onDestroy() {
        super.onDestroy(); 
		// Afterwards getPurchaseActivity returns null and isLaunched is false; mIsOpened is left
		// unchanged here.
		mInstance = null;
	}
	
}
