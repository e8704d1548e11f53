/*
 * Wraps Google in-app billing (version 3, through IabHelper) in a static, polled state machine.
 * open() creates the helper and starts its asynchronous setup; once that succeeds, isAvailable()
 * turns true and callers can read product details, start a purchase through SSIAPActivity, or pick
 * up purchases still owned in the inventory. Each operation sets mState and mSubState to a WAIT
 * value, and an asynchronous callback later moves them to a COMPLETE, EXCEPT or related value,
 * which the caller reads with getState(), getSubState(), getLastError() and isDone(). Owned
 * purchases queue as Transaction objects in mTransactions, and every receipt getter reads only the
 * head of that queue. finishPurchase() consumes or drops the head and moves the state on to the
 * next queued item or back to STATE_NONE, so the order of calls is: open, wait for availability,
 * start, poll, read, finish, and last close().
 */
package kr.co.torsavio.superstar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import kr.co.torsavio.superstar.util.IabHelper;
import kr.co.torsavio.superstar.util.IabResult;
import kr.co.torsavio.superstar.util.Inventory;
import kr.co.torsavio.superstar.util.Purchase;
import kr.co.torsavio.superstar.util.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SSI 결제 모듈
 *
 */
public class SSIAP {
    
    /**
     * Callback for readProductInfos; the background reader always posts it to the main looper, so
     * onFinish runs on the main thread with state STATE_READ_PRODUCT_COMPLETE and the merged
     * table, or STATE_READ_PRODUCT_EXCEPT with a null table.
     */
    public static interface ReadProductInfosListener {
		void onFinish(int state, int errorCode, Exception except, Hashtable<String, SkuDetails> productInfos);
	}

    /**
     * One owned purchase held in the queue; handle comes from mTransactionHandlingCounter and type
     * is TYPE_DEFAULT or TYPE_INCOMPLETE_PURCHASE, which decides the states that nextComplete and
     * onExceptByTransaction pick.
     */
    public static class Transaction 
	{
    	public int 					handle;
        public int 					type;
        public Purchase 			receipt;
    	public String 				receiptJsonStr;
        public JSONObject 			receiptJson;
        public String 				receiptSigStr;
        public String 				receiptSku;
        /**
         * Re-serialized form of the receipt JSON, kept beside the original string; getReceipt and
         * getReceiptLength hand out its bytes.
         */
        public String 				receiptSSNetStr;
        public byte[] 				receiptSSNetBytes;

        public Transaction()
    	{
            this.handle = 0;
            this.type = 0;
	    	this.receipt = null;
	    	// Starts as an empty string, while close() later sets it to null, so code reading a
	    	// closed Transaction must handle null here.
	    	this.receiptJsonStr = "";
	    	this.receiptJson = null;
	    	this.receiptSigStr = null;
	    	this.receiptSku = null;
	    	this.receiptSSNetStr = null;
	    	this.receiptSSNetBytes = null;
    	}

        /**
         * Drops every receipt reference but keeps handle and type; forceCloseTransaction calls
         * this just before removing the object from the queue.
         */
        public void close()
    	{
	    	this.receipt = null;
	    	this.receiptJsonStr = null;
	    	this.receiptJson = null;
	    	this.receiptSigStr = null;
	    	this.receiptSku = null;
	    	this.receiptSSNetStr = null;
	    	this.receiptSSNetBytes = null;
    	}

        /**
         * Fields are filled in order, so if the JSON parse throws, handle, type, receipt and
         * receiptJsonStr are already set while the rest keep their earlier values;
         * insertTransaction then skips adding the object.
         */
        public void open(int handle, int type, Purchase purchase) throws JSONException
    	{
            this.handle = handle;
            this.type = type;
	    	this.receipt = purchase;
			this.receiptJsonStr = this.receipt.getOriginalJson();
			this.receiptJson = new JSONObject(this.receiptJsonStr);
			this.receiptSigStr = this.receipt.getSignature();
			this.receiptSku = this.receipt.getSku();
	    	// Parses the JSON a second time and prints it back out, so key order and spacing
	    	// follow JSONObject's output, not the store's original text.
	    	this.receiptSSNetStr = (new JSONObject(this.receiptJsonStr).toString());
	    	// getBytes() with no charset uses the platform default, so the byte count can exceed
	    	// the character count when the text is not ASCII.
	    	this.receiptSSNetBytes = this.receiptSSNetStr.getBytes();
    	}

        /**
         * Only works after open(): before that receiptJson is null, and a receipt without a
         * purchaseToken key throws JSONException.
         */
        public String getToken() throws JSONException
    	{
			return this.receiptJson.getString("purchaseToken");
    	}
    };

    public static final int GoogleInAppBillingVer = 3;
    
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_INCOMPLETE_PURCHASE = 1;

	/**
	 * Error codes are grouped by operation: -1xx availability, -2xx product reads, -5xx
	 * transactions, -6xx incomplete purchases, and -2xxxx/-3xxxx purchase verification; any of
	 * them can end up in mLastErrorCode.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_BADLOGIC = -2;
	public static final int ERROR_IAP_NOT_AVAILABLE = -101;
	public static final int ERROR_PRODUCT_NOT_FOUND = -201;
	public static final int ERROR_PRODUCT_NOT_AVAILABLE = -202;
	public static final int ERROR_PRODUCT_REQUEST_FAILED = -211;
	public static final int ERROR_PRODUCT_APPLICATION_CANCELED = -212;
	public static final int ERROR_TRANSACTION_BAD_LOGIC = -502;
	public static final int ERROR_TRANSACTION_EXCEPT = -503;
	public static final int ERROR_TRANSACTION_PRODUCT_REQUEST_FAILED = -511;
	public static final int ERROR_TRANSACTION_INVALID_HANDLE = -501;
	public static final int ERROR_INCOMPLETE_PURCHASE_REQUEST_FAILED = -601;
	public static final int ERROR_INCOMPLETE_PURCHASE_CONNECTION_ERROR = -602;
	public static final int ERROR_INCOMPLETE_PURCHASE_JSON_ERROR = -603;
	public static final int ERROR_INCOMPLETE_PURCHASE_FAILED = -604;
	public static final int ERROR_CLOSED = -1;
	public static final int ERROR_PACKAGE_CONTEXT_IS_NULL = -30001;
    public static final int ERROR_VERIFY_PURCHASE_FAILED_BADJSON = -21000;   
    public static final int ERROR_VERIFY_PURCHASE_FAILED_BADDATA = -21002;  
    public static final int ERROR_VERIFY_PURCHASE_FAILED_INVALID_RECEIPT = -21003; 
    public static final int ERROR_VERIFY_PURCHASE_FAILED_INVALID_SHARED_SECRET_KEY = -21004;
    public static final int ERROR_VERIFY_PURCHASE_FAILED_INVALID_RECEIVE_SERVER = -21005;
    public static final int ERROR_VERIFY_PURCHASE_FAILED_SUBSCRIPTION = -21006;
	public static final int ERROR_VERIFY_PURCHASE_FAILED_GOOGLE_IABV3_ALREADY_OWNED = -31001;   
	
	/**
	 * Request code given to IabHelper.handleActivityResult when a pending purchase flow is forced
	 * to end.
	 */
	public static final int REQUEST_PURCHASE = 1001;

	/**
	 * States cluster by operation: 1xx product reads, 2xx purchases, 3xx incomplete purchases;
	 * within each, x01 waits, x02 completes, x03 fails, and the higher values are outcomes
	 * specific to that operation.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_EXCEPT = 1;
	public static final int STATE_CLOSED = -1;
	public static final int STATE_READ_PRODUCT_WAIT = 101;
	public static final int STATE_READ_PRODUCT_COMPLETE = 102;
	public static final int STATE_READ_PRODUCT_EXCEPT = 103;
	public static final int STATE_PURCHASE_WAIT = 201;
	public static final int STATE_PURCHASE_COMPLETE = 202;
	public static final int STATE_PURCHASE_EXCEPT = 203;
	public static final int STATE_PURCHASE_MARKET_FAILURE = 221;
    public static final int STATE_PURCHASE_CANCEL = 222;
	public static final int STATE_INCOMPLETE_PURCHASE_WAIT = 301;
	public static final int STATE_INCOMPLETE_PURCHASE_COMPLETE = 302;
	public static final int STATE_INCOMPLETE_PURCHASE_EXCEPT = 303;
	public static final int STATE_INCOMPLETE_PURCHASE_NOTFOUND = 304;
	public static final int STATE_INCOMPLETE_PURCHASE_EMPTY = 305;

	/**
	 * Substates follow the same hundreds as the states, and x99 marks that operation as done.
	 */
	public static final int SUBSTATE_NONE = 0;
	public static final int SUBSTATE_EXCEPT = 1;
	public static final int SUBSTATE_CLOSED = -1;
	public static final int SUBSTATE_READ_PRODUCT_REQUEST = 101;
	public static final int SUBSTATE_READ_PRODUCT_DONE = 199;
	public static final int SUBSTATE_PURCHASE_LAUNCH_ACTIVITY = 201;
	public static final int SUBSTATE_PURCHASE_MAINFLOW = 202;
	public static final int SUBSTATE_PURCHASE_DONE = 299;
	public static final int SUBSTATE_INCOMPLETE_PURCHASE_READ = 301;
	public static final int SUBSTATE_INCOMPLETE_PURCHASE_DONE = 399;

	/**
	 * Options for getPriceAmountAdvanced: NONE truncates, ROUND adds half a step first, UPPER adds
	 * nine tenths of a step first.
	 */
	public static final int PRICE_AMOUNT_OPTION_NONE = 0;
	public static final int PRICE_AMOUNT_OPTION_ROUND = 1;
	public static final int PRICE_AMOUNT_OPTION_UPPER = 2;

	/**
	 * Regex character class; getPriceSymbolWithoutCurrencyCode deletes every letter, digit and
	 * space it matches.
	 */
	static final String SSIAP_PRICE_SYMBOL_CHARS = "[a-zA-Z0-9 ]";

	public static final long mVersion = 2;

	public static boolean mDebug = false;
	protected static Context mPackageContext = null;
	protected static IabHelper mHelper = null;
    /**
     * Public key handed to IabHelper when loadBillingSystem builds it.
     */
    protected static String mBase64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	
	/**
	 * Cleared here, and when set, close, forceCloseTransaction and the incomplete-flow error path
	 * feed a REQUEST_PURCHASE result to the helper; no shown code in this class sets it.
	 */
	protected static boolean mIsCallPurchaseFlow = false;
	protected static boolean mIsOpened = false;
	/**
	 * Set only by the IabHelper setup callback on success, and cleared by close(); together with a
	 * non-null mHelper it is what isAvailable() checks.
	 */
	protected static boolean mIsIAPReady = false;
	protected static boolean mIsReadedProductInfos = false;

    /**
     * Set by callers through setStoreAuthToken, and reset to an empty string whenever a
     * transaction is finished or force-closed.
     */
    protected static String mStoreAuthToken;

    protected static Hashtable<String, SkuDetails> mProductInfoTable = null;
	/**
	 * Cancellation flag polled by the product-reading thread between steps; clearing it makes the
	 * thread return without posting any result.
	 */
	protected static boolean mReadProductThreadActivated = false;
	protected static int mState = STATE_CLOSED;
	protected static int mSubState = SUBSTATE_CLOSED;
	protected static int mLastErrorCode = ERROR_NONE;
	/**
	 * Pre-incremented for each queued incomplete purchase, so handles start at 1; neither open()
	 * nor close() resets it, so handles keep growing across sessions.
	 */
	protected static int mTransactionHandlingCounter = 0;	
	/**
	 * FIFO of owned purchases; index 0 is the current transaction for every getter and for
	 * finishPurchase.
	 */
	protected static Vector<Transaction> mTransactions = null;
	
	@Override
	protected void finalize() throws Throwable 
	{
	}

	/**
	 * readProductInfos 취소
	 */
	public static void cancelReadProductInfos() 
	{
    	// Cancelling only works while a read is waiting, and it finishes the read at once with
    	// ERROR_PRODUCT_APPLICATION_CANCELED; the caller still has to call finishReadProductInfos
    	// to return to STATE_NONE.
    	if (false == SSIAP.isOpened())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not opened!!");
			return;
		}		

		if (STATE_READ_PRODUCT_WAIT == mState) 
		{
			mReadProductThreadActivated = false;
			mState = STATE_READ_PRODUCT_EXCEPT;
			mSubState = SUBSTATE_READ_PRODUCT_DONE;
			mLastErrorCode = ERROR_PRODUCT_APPLICATION_CANCELED;
			if (mDebug) Log.d("SSIAP-java", "SSIAP cancelReadProductInfos done");
		} 
		else if (STATE_READ_PRODUCT_COMPLETE == mState) 
		{
			if (mDebug) Log.d("SSIAP-java", "SSIAP cancelReadProductInfos already completed");
		} 
		else if (STATE_READ_PRODUCT_EXCEPT == mState) 
		{
			if (mDebug) Log.d("SSIAP-java", "SSIAP cancelReadProductInfos already excepted");
		} 
		else 
		{
			// Any state outside the read states counts as misuse: it is logged even without debug,
			// and only the error code changes, not the state.
			Log.d("SSIAP-java", "SSIAP cancelReadProductInfos except! state:" + mState + ", subState:" + mSubState);
			mLastErrorCode = ERROR_BADLOGIC;
		}
	}

	/**
	 * Acknowledges a cancelled or market-failed purchase by going back to STATE_NONE; in any other
	 * state it leaves the state alone, sets ERROR_BADLOGIC and returns false.
	 */
	protected static boolean cancelTransaction() 
	{
		boolean result = true;
    	if (false == SSIAP.isAvailable())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not available!!");
			return false;
		}		

		if ((STATE_PURCHASE_CANCEL == mState) || (STATE_PURCHASE_MARKET_FAILURE == mState)) 
		{
			SSIAP.clearState();
			SSIAP.clearLastError();
		} 
		else 
		{
			Log.e("SSIAP-java", "cancelTransaction - bad logic. state:" + mState);
			mLastErrorCode = ERROR_BADLOGIC;
			result = false;
		}

		return result;
	}

	/**
	 * 마지막 오류값 초기화
	 */
	public static void clearLastError() 
	{
		mLastErrorCode = SSIAP.ERROR_NONE;
	}

	/**
	 * 상품 정보 모두 삭제
	 */
	public static void clearProductInfos() 
	{
    	// Only clears the cached table; a later readProductInfos fills it again and sets the read
    	// flag back to true.
    	if (false == SSIAP.isOpened())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not opened!!");
			return;
		}		

		mIsReadedProductInfos = false;
		mProductInfoTable.clear();
	}	
	
	/**
	 * 상태값 초기화
	 */
	public static void clearState() 
	{
		mState = STATE_NONE;
		mSubState = SUBSTATE_NONE;
	}
	
	
	/**
	 * 종료
	 */
	public static void close() 
	{
    	// Does nothing unless open, so calling close twice is harmless; the flags are dropped
    	// first so isAvailable() and isOpened() report false while the rest is torn down.
    	if (mIsOpened)
    	{
        	mIsOpened = false;

    		SSIAP.mIsIAPReady = false;
    		SSIAP.mIsReadedProductInfos = false;
    		
    		// The purchase activity is closed and any pending purchase flow is ended before the
    		// helper is disposed, since both rely on it.
    		if (SSIAPActivity.isOpened())
    		{
    			Log.w("SSIAP-java", "close - force close purchase activity. state:" + mState);
				SSIAPActivity.closePurchaseActivity();
    		}
    		
    		if (mIsCallPurchaseFlow)
    		{
    			mIsCallPurchaseFlow = false;
    			Log.w("SSIAP-java", "close - force clear purchase flow. state:" + mState);
				// Hands the helper a result for REQUEST_PURCHASE before it is disposed, guarded
				// because setup failure may already have cleared mHelper.
				if (null != mHelper) mHelper.handleActivityResult(REQUEST_PURCHASE, 1, null);
    		}
    		
    		SSIAP.unloadBillingSystem();
    		
    		// Dropping the table and the queue means getters that touch them must not run after
    		// close; they are guarded by isOpened or isAvailable.
    		mProductInfoTable = null;
    		mReadProductThreadActivated = false;
    		mState = STATE_CLOSED;
    		mSubState = SUBSTATE_CLOSED;
    		mLastErrorCode = ERROR_NONE;
    		mTransactions = null;
    	}
	}

	/**
	 * 구글 상품정보를 삭제
	 */
	public static void eraseProductInfos(String[] productIDs) 
	{
		if (false == SSIAP.isOpened())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not opened!!");
			return;
		}

		// Unknown IDs are skipped, and the read flag stays true even if every entry is removed.
		for (int i=0; i < productIDs.length; i++)
		{
			String productID = productIDs[i];
			if (mProductInfoTable.containsKey(productID))
			{
				mProductInfoTable.remove(productID);
			}
		}
	}
	
	/**
	 * Linear search by handle that returns the first match, or null when closed, empty or not
	 * found.
	 */
	protected static Transaction findTransaction(int handle)
	{
		Transaction ret = null;
		
		if (false == SSIAP.isOpened())
    	{
    		if (mDebug) Log.e("SSIAP-java", "SSIAP not opened!!");
        	return ret;
    	}   	
		
		if ((null != mTransactions) && (mTransactions.size() > 0))
		{
			for (int i=0; i < mTransactions.size(); i++)
			{
				ret = mTransactions.get(i);
				if (handle == ret.handle)
				{	
					return ret;
				}
			}
		}
		
		ret = null;
		return ret; 		
	}

	/**
	 * Matches on the receipt's SKU, so two queued purchases of the same product can't be told
	 * apart here; startIncompleteTransactionFlow uses this to skip SKUs that are already queued.
	 */
	protected static Transaction findTransactionByProductId(String productId)
	{
		Transaction ret = null;
		
		if (false == SSIAP.isOpened())
    	{
    		if (mDebug) Log.e("SSIAP-java", "SSIAP not opened!!");
        	return ret;
    	}   	
		
		if ((null != mTransactions) && (mTransactions.size() > 0))
		{
			for (int i=0; i < mTransactions.size(); i++)
			{
				ret = mTransactions.get(i);
				if (productId.equals(ret.receiptSku))
				{	
					return ret;
				}
			}
		}
		
		ret = null;
		return ret; 		
	}

	/**
	 * 결제 마무리
	 */
	public static boolean finishPurchase()
	{
		boolean result = true;
    	if (false == SSIAP.isAvailable())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not available!!");
			return false;
		}		

		// A queued transaction takes priority over any state: with one present, the head is
		// consumed whatever mState says, and the state checks below apply only when the queue is
		// empty.
		if (getTransactionCount() > 0)
		{
			if (false == finishTransaction(getTransaction(0)))
			{
				// 정상적으로 처리 안됨
				Log.e("SSIAP-java", "finishPurchase - failure!!");
				result = false;
			}
		}
		else if ((STATE_PURCHASE_MARKET_FAILURE == mState) || (STATE_PURCHASE_CANCEL == mState)) 
		{
			// Cancel and market failure go back to STATE_NONE through cancelTransaction; a failure
			// there is only logged and finishPurchase still returns true.
			if (false == SSIAP.cancelTransaction())
			{
				Log.e("SSIAP-java", "finishPurchase - failed cancel!!");
			}
		} 
		else if ((STATE_PURCHASE_EXCEPT == mState) || (STATE_INCOMPLETE_PURCHASE_EXCEPT == mState))
		{
			// Both failure states and the not-found state are cleared by force without consuming
			// anything, since the queue is empty on this branch.
			SSIAP.forceClearPurchase();
		}
		else if (STATE_INCOMPLETE_PURCHASE_NOTFOUND == mState) 
		{
			SSIAP.forceClearPurchase();
		} 
		else
		{
			// Reached for STATE_NONE, the WAIT states, completed reads or
			// STATE_INCOMPLETE_PURCHASE_EMPTY with an empty queue; the state is left unchanged for
			// the caller to handle.
			Log.e("SSIAP-java", "finishPurchase - bad logic !!! state:" + mState + ", lastErr:" + mLastErrorCode);
			result = false;
		}

		return result;
	}	

	/**
	 * readProductInfos 결과를 소비
	 */
	public static void finishReadProductInfos() 
	{
    	if (false == SSIAP.isOpened())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not opened!!");
			return;
		}		
		
		// Only a finished read, successful or failed, may be acknowledged; calling this while the
		// read still waits sets ERROR_BADLOGIC and keeps the state.
		if ((STATE_READ_PRODUCT_COMPLETE == mState) || (STATE_READ_PRODUCT_EXCEPT == mState)) 
		{
			SSIAP.clearState();
			SSIAP.clearLastError();
			if (mDebug) Log.d("SSIAP-java", "SSIAP finishReadProductInfos done");
		} 
		else 
		{
			Log.d("SSIAP-java", "SSIAP finishReadProductInfos except! state:" + mState + ", subState:" + mSubState);
			mLastErrorCode = ERROR_BADLOGIC;
		}
	}

	/**
	 * 거래 마무리
	 */
	protected static boolean finishTransaction(Transaction transaction) 
	{
		boolean result = true;
    	if (false == SSIAP.isAvailable())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not available!!");
			return false;
		}		

		// Checks run in this order: null transaction, missing helper, missing queue, then the
		// transaction must be queued; each failure returns false, and the first two also move the
		// state to an EXCEPT value.
		if (null == transaction) 
		{
			Log.e("SSIAP-java", "finishTransaction - error:invalid transaction: null");
			SSIAP.onExcept();
			mLastErrorCode = ERROR_TRANSACTION_BAD_LOGIC;
			result = false;
			return result;
		} 
		else if (null == mHelper) 
		{
			Log.e("SSIAP-java", "finishTransaction - error:invalid billing system: null");
			SSIAP.onExceptByTransaction(transaction);
			mLastErrorCode = ERROR_TRANSACTION_BAD_LOGIC;
			result = false;
			return result;
		}
		else if (null == mTransactions) 
		{
			result = false;
			return result;
		}

		int idx = -1;
		// Compares by reference, so an equal-looking Transaction that is a different object is
		// rejected with ERROR_TRANSACTION_INVALID_HANDLE.
		for (int i=0; i < mTransactions.size(); i++)
		{
			Transaction v = mTransactions.get(i);
			if (transaction == v)
			{	
				idx = i;
				break;
			}
		}

		if (-1 == idx)
		{
			Log.e("SSIAP-java", "finishTransaction - error:invalid transaction:" + transaction.handle + ", receipt:" + transaction.receipt);
			mLastErrorCode = ERROR_TRANSACTION_INVALID_HANDLE;
			result = false;
			return result;
		}

		try
		{
			Log.v("SSIAP-java", "finishTransaction - consumeAsync:" + transaction.handle + ", receipt:" + transaction.receipt);
			// 컨슘은 메인 스레드에서 실행
			Handler handler = new Handler(Looper.getMainLooper());
			// The consume is queued on the main looper and runs later, while the lines after it
			// remove the transaction and advance the state at once; the outcome of the consume
			// reaches only OnConsumeListener, which retries up to 5 times and otherwise just logs.
			handler.postDelayed(new Runnable() 
			{
			    @Override
			    public void run() {
					mHelper.consumeAsync(transaction.receipt, new OnConsumeListener(transaction.handle, transaction.receipt, 5));
			    }
			}, 0);	
			
	        mTransactions.remove(idx);
	        mStoreAuthToken = "";
			// Must run after the removal: with the queue now empty the state returns to NONE,
			// otherwise it points at the next queued purchase.
			SSIAP.nextComplete();			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			Log.e("SSIAP-java", "finishTransaction - except.");
			SSIAP.onExceptByTransaction(transaction);
			mLastErrorCode = ERROR_TRANSACTION_EXCEPT;
			result = false;
			return result;
		}		

		return result;
	}

	/**
	 * 결제 종료(강제)
	 */
	public static void forceClearPurchase()
	{
    	if (false == SSIAP.isOpened())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not opened!!");
			return;
		}		

		// Drops the head transaction when there is one; with an empty queue it still closes the
		// activity and resets the state.
		if (getTransactionCount() > 0)
		{
			SSIAP.forceCloseTransaction(getTransaction(0));
		}
		else
		{
			SSIAP.forceCloseTransaction(null);
		}
	}	

	/**
	 * Ends a transaction without consuming it: the purchase stays owned in the store, so a later
	 * incomplete-purchase query can return it again.
	 */
	protected static void forceCloseTransaction(Transaction transaction)
	{
    	if (false == SSIAP.isOpened())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not opened!!");
			return;
		}		

		if (null != transaction)
		{
			int idx = -1;
			for (int i = 0; i < mTransactions.size(); i++)
			{
				Transaction v = mTransactions.get(i);
				if (transaction == v)
				{
					idx = i;
					break;
				}
			}

			// A transaction that is not queued is left untouched, but the activity, purchase flow
			// and state are still reset below.
			if (-1 != idx)
			{
				transaction.close();
				mTransactions.remove(idx);
			}
		}

		if (SSIAPActivity.isOpened())
		{
			Log.w("SSIAP-java", "forceCloseTransaction - force close purchase activity. state:" + mState);
			SSIAPActivity.closePurchaseActivity();
		}
		
		if (mIsCallPurchaseFlow)
		{
			mIsCallPurchaseFlow = false;
			Log.w("SSIAP-java", "forceCloseTransaction - force clear purchase flow. state:" + mState);
			mHelper.handleActivityResult(REQUEST_PURCHASE, 1, null);
		}

		// The state is cleared first and nextComplete runs after it, so if other transactions
		// remain it moves straight to the COMPLETE state matching the new head's type.
		SSIAP.clearState();
		SSIAP.clearLastError();
		mStoreAuthToken = "";
		SSIAP.nextComplete();
	}

	/**
	 * 데이터의 signature 가져오기
	 */
	public static String getDataSignature() 
	{
		String ret = null;
		
    	if (false == SSIAP.isAvailable())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not available!!");
			return ret;
		}		
		
		if (getTransactionCount() <= 0)
		{
			Log.e("SSIAP-java", "getDataSignature - transaction not found");
			return ret;
		}

		ret = getTransaction(0).receiptSigStr;
		return ret;
	}

	/**
	 * 마지막 오류값 가져오기
	 */
	public static int getLastError() 
	{
		return mLastErrorCode;
	}

	/**
	 * 통화코드 없는 상품의 가격을 가져오기
	 */
	public static double getPriceAmount(String productId) 
	{
		// Returns 0.0 when unavailable or when the product was never read, so a real price of zero
		// can't be told apart from a missing product.
		double ret = 0.0f;
    	if (false == SSIAP.isAvailable())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not available!!");
			return ret;
		}		

		SkuDetails v = mProductInfoTable.get(productId);
		if (null != v)
		{
			JSONObject json = v.getJson();
			// optLong yields 0 when the key is absent; micros are millionths, so 1990000000
			// becomes 1990.0.
			long amount = json.optLong("price_amount_micros"); // 마이크로 단위 금액
			ret = amount * 1e-6;				
		}
		
		return ret;
	}

	/**
	 * 통화코드 없는 상품의 가격을 가져오기(반올림, 올림 처리)
	 */
	public static double getPriceAmountAdvanced(String productId, int digit, int option)
	{
		double ret = 0.0f;
    	if (false == SSIAP.isAvailable())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not available!!");
			return ret;
		}		

	    ret = SSIAP.getPriceAmount(productId);
		// Zero, whether missing or free, is returned as is before any rounding.
		if (0.0 == ret) return ret;
		
		// digit 0 or below returns the raw amount; otherwise digitN is 10^digit and the value is
		// truncated to that many decimals after the optional offset.
		if (digit > 0)
		{
			int digitN = (int)Math.pow(10.0, digit);

			// With digit 2 and 1.234: ROUND adds 0.005 to make 1.239, which truncates to 1.23;
			// UPPER adds 0.009 to make 1.243, which truncates to 1.24; NONE or an unknown option
			// truncates to 1.23.
			switch(option)
			{
				case PRICE_AMOUNT_OPTION_ROUND:
					ret = ret + (1 / 2.0) / digitN;    			
					break;
				case PRICE_AMOUNT_OPTION_UPPER:
					ret = ret + (9 / 10.0) / digitN;    			
					break;	            		
			}

			// The cast to int drops everything past the last kept digit, and for a positive price
			// that means rounding down.
			ret = (int)(ret * digitN) / (double)digitN;
		}
		
		return ret;
	}

	/**
	 * 통화 기호를 뺀 상품의 가격 문자열 가져오기
	 */
	public static String getPriceAmountLocalizedString(String productId)
	{
		String ret = null;
    	if (false == SSIAP.isAvailable())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not available!!");
			return ret;
		}		

		SkuDetails v = mProductInfoTable.get(productId);
		if (null == v)
		{
			return ret;
		}
		
		// The price string comes from the store and the symbol from java.util.Currency, so the
		// replace only strips the symbol when both spell it the same way; for example "$1.99" with
		// "$" gives "1.99".
		String fullPrice = SSIAP.getPriceCurrencyString(productId);
		String symbol = SSIAP.getPriceSymbol(productId);
		
		// When the symbol lookup failed it is an empty string, and replacing an empty string
		// removes nothing, so the full price is returned trimmed.
		ret = fullPrice.replace(symbol, "").trim();

		return ret;
	}    

	/**
	 * 통화코드 있는 상품의 가격을 가져오기
	 */
	public static String getPriceCurrencyString(String productId) 
	{
		String ret = null;
    	if (false == SSIAP.isAvailable())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not available!!");
			return ret;
		}		

		SkuDetails v = mProductInfoTable.get(productId);
		if (null != v)
			ret = v.getPrice();

		return ret;
	}    

	/**
	 * 통화코드 있는 상품의 가격 기호 가져오기
	 */
	public static String getPriceSymbol(String productId) 
	{
		String ret = null;
    	if (false == SSIAP.isAvailable())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not available!!");
			return ret;
		}		

		SkuDetails v = mProductInfoTable.get(productId);
		if (null == v)
		{
			return ret;
		}    

		JSONObject json = v.getJson();
		try 
		{
			// An absent code gives an empty string, which getInstance rejects; that exception,
			// like an unknown code, falls into the catch and yields "".
			String currencyUnit = json.optString("price_currency_code");
			Currency c = Currency.getInstance(currencyUnit);
			// getSymbol() follows the default locale, so the same code can come back as a bare
			// sign or with a country prefix, depending on the device.
			ret = c.getSymbol();
		} 
		catch (Exception e) 
		{
			Log.w("SSIAP-java", "SSIAP currency except:" + e);
			ret = "";
		}
		
		return ret;
	}	

	/**
	 * 영문자, 숫자, 공백을 뺀 가격 기호 가져오기
	 */
	public static String getPriceSymbolWithoutCurrencyCode(String productId) 
	{
		String symbol = null;
    	if (false == SSIAP.isAvailable())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not available!!");
			return symbol;
		}		

		symbol = SSIAP.getPriceSymbol(productId);
		if (symbol != null) 
		{
			// Removes letters, digits and spaces, so a symbol such as "US$" becomes "$", and a
			// symbol made only of letters becomes an empty string.
			symbol = symbol.replaceAll(SSIAP_PRICE_SYMBOL_CHARS, "");
		}
		
		return symbol;
	}

	/**
	 * 결제 정보 얻기
	 */
	public static String getPurchaseData() 
	{
		String ret = null;    	
		
    	if (false == SSIAP.isAvailable())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not available!!");
			return ret;
		}		
		
		if (getTransactionCount() <= 0)
		{
			Log.e("SSIAP-java", "getPurchaseData - transaction not found");
			return ret;
		}

		// This is the original JSON string from the store, not the re-serialized copy returned by
		// getReceipt.
		ret = getTransaction(0).receiptJsonStr;
		return ret;
	}

	/**
	 * 결제 정보 영수증 얻기
	 */
	public static byte[] getReceipt() 
	{
    	byte[] ret = null;
    	if (false == SSIAP.isAvailable())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not available!!");
			return ret;
		}		

    	if (getTransactionCount() > 0)
    	{
    		// Bytes of the re-serialized receipt JSON in the platform default charset;
    		// getReceiptLength gives the same array's length.
    		ret = getTransaction(0).receiptSSNetBytes;
    	}
    	else
    	{
    		Log.e("SSIAP-java", "getReceipt - bad logic");
    	}

    	return ret;
	}

	/**
	 * 결제 정보 영수증 길이 얻기
	 */
	public static int getReceiptLength() 
	{
		int ret = 0;
    	if (false == SSIAP.isAvailable())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not available!!");
			return ret;
		}		

    	if (getTransactionCount() > 0)
			ret = getTransaction(0).receiptSSNetBytes.length;
    	else
    		Log.e("SSIAP-java", "getReceiptLength - bad logic");

    	return ret;
	}

	/**
	 * 상품 정보 얻기
	 */
	public static String getSkuDetail(String productId) 
	{
		String ret = null;    	
    	if (false == SSIAP.isAvailable())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not available!!");
			return ret;
		}		

		SkuDetails v = mProductInfoTable.get(productId);
		if (null != v)
			ret = v.getJsonStr();
		
		return ret;
	}
	
	/**
	 * 미처리 항목 상품코드 얻기
	 */
	public static String getSkuFromIncompletePurchase() 
	{
    	String ret = null;       	
    	if (false == SSIAP.isAvailable())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not available!!");
			return ret;
		}		

    	if (getTransactionCount() <= 0)
    	{
			Log.e("SSIAP-java", "getSkuFromIncompletePurchase - transaction not found");
			return ret;
		}
    	
    	Transaction transaction = getTransaction(0);
    	// Only purchases queued by startIncompleteTransactionFlow have this type; a head from a
    	// normal purchase returns null even though a SKU exists.
    	if (TYPE_INCOMPLETE_PURCHASE != transaction.type)
    	{
    		// 구버전 거래가 아님
			Log.e("SSIAP-java", "getSkuFromIncompletePurchase - not old transaction");
			return ret;
		}

    	ret = transaction.receiptSku;
		return ret;
	}

	/**
	 * 상태값 조회
	 */
	public static int getState() 
	{
		return mState;
	}
    public static String getStoreAuthToken()
    {
        return mStoreAuthToken;
    }

	/**
	 * 세부 상태값 조회
	 */
	public static int getSubState() 
	{
		return mSubState;
	}

	protected static Transaction getTransaction(int idx) 
	{
		Transaction ret = null;
		
		if (false == SSIAP.isOpened())
    	{
    		if (mDebug) Log.e("SSIAP-java", "SSIAP not opened!!");
        	return ret;
    	}    	
		
		// Callers rely on getTransactionCount() being positive before asking for index 0.
		if ((null == mTransactions) && (idx >= mTransactions.size()))
			return ret;
		
    	ret = mTransactions.get(idx);
		return ret;
	}

	protected static int getTransactionCount() 
	{
		int result = 0;
		
		if (false == SSIAP.isOpened())
    	{
    		if (mDebug) Log.e("SSIAP-java", "SSIAP not opened!!");
        	return result;
    	}    	

    	if ((null == mTransactions) && (mTransactions.size() <= 0))
			return result;
    	
		return mTransactions.size();
	}

	protected static void insertTransaction(int handle, int type, Purchase receipt) 
	{
		if (false == SSIAP.isOpened())
    	{
    		if (mDebug) Log.e("SSIAP-java", "SSIAP not opened!!");
        	return;
    	}    	
		
        // The Transaction is added only if open() parsed the receipt; on a parse failure the state
        // goes to an EXCEPT value and the purchase is not queued.
        Transaction v = new Transaction();
        try
    	{
    		v.open(handle, type, receipt);
    		mTransactions.add(v);
    	}
    	catch(JSONException e)
    	{
    		e.printStackTrace();
    		Log.e("SSIAP-java", "insertTransaction - except");
			SSIAP.onExcept();
			mLastErrorCode = ERROR_TRANSACTION_EXCEPT;
    	}
	}

	/**
	 * 결제 시작 및 재사용 가능 여부
	 */
	public static boolean isAvailable() 
	{
		if ((null == mHelper) || (false == SSIAP.mIsIAPReady))
			return false;
		else
			return true;
	}

	/**
	 * 디버그 여부
	 */
	public static boolean isDebug() 
	{
		return mDebug;
	}

	/**
	 * 마지막 작업이 끝났는지 여부
	 */
	public static boolean isDone() 
	{
		// True only when no operation waits, the state has been reset to NONE and the queue is
		// empty; a COMPLETE or EXCEPT state still needs its finish call first.
		if ((STATE_READ_PRODUCT_WAIT != mState) && (STATE_PURCHASE_WAIT != mState) && (STATE_INCOMPLETE_PURCHASE_WAIT != mState))
		{
			if ((STATE_NONE == mState) && (0 == getTransactionCount()))
				return true;
			else
				return false;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 미처리 항목이 있는지 여부
	 */
	public static boolean isIncompletePurchase() 
	{
		boolean result = false;
    	if (false == SSIAP.isAvailable())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not available!!");
			return result;
		}		

    	if (getTransactionCount() > 0)
	    {
        	// Looks only at the head, so a queue whose head is a normal purchase returns false
        	// even if incomplete ones follow.
        	if (TYPE_INCOMPLETE_PURCHASE == getTransaction(0).type)
        		result = true;	    		
	    }
    	else
    	{
			Log.e("SSIAP-java", "isIncompletePurchase - transaction not found");
    	}
		
		return result;
	}

	/**
	 * 라이브러리 열림 여부
	 */
	public static boolean isOpened()
	{
	    if (SSIAP.mIsOpened)
	        return true;
	    else
	        return false;
	 }    

	/**
	 * 상품 정보 읽기 완료 여부
	 */
	public static boolean isReadedProductInfos()
	{
	    if (SSIAP.mIsReadedProductInfos)
	        return true;
	    else
	        return false;
	 }

	/**
	 * Setup finishes asynchronously, so isAvailable() stays false until the callback runs; on
	 * failure the helper and context are dropped while mIsOpened stays true, so close() must come
	 * before open() can try again.
	 */
	private static void loadBillingSystem(Context packageContext) 
	{
		if (null != mHelper) 
		{
			Log.e("SSIAP-java", "loadBillingSystem - error:already loaded !!!");
			return;
		}
		else if (null == packageContext) 
		{
			Log.e("SSIAP-java", "loadBillingSystem - error:packageContext is null !!!");
			return;
		}
		
		SSIAP.mPackageContext = packageContext;	
		try
		{
			mHelper = new IabHelper(SSIAP.mPackageContext, mBase64EncodedPublicKey);
			mHelper.enableDebugLogging(mDebug, "SSIAP-java");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
			{
				public void onIabSetupFinished(IabResult result) 
				{
					if (!result.isSuccess()) 
					{
						// Oh noes, there was a problem.
						SSIAP.mState = SSIAP.STATE_EXCEPT;
						SSIAP.mSubState = SSIAP.SUBSTATE_EXCEPT;
						SSIAP.mLastErrorCode = SSIAP.ERROR_IAP_NOT_AVAILABLE;
						// Clears mHelper and mPackageContext, so isAvailable() stays false and
						// every available-guarded call returns early until close and open.
						SSIAP.unloadBillingSystem();
					} 
					else 
					{
						SSIAP.mIsIAPReady = true;
					}
				}
			});						
		}
		catch (Exception e)
		{
			Log.e("SSIAP-java", "loadBillingSystem - iabHelper except:" + e);
			SSIAP.mState = SSIAP.STATE_EXCEPT;
			SSIAP.mSubState = SSIAP.SUBSTATE_EXCEPT;
			SSIAP.mLastErrorCode = SSIAP.ERROR_IAP_NOT_AVAILABLE;
			SSIAP.unloadBillingSystem();
		}
	}

	/**
	 * Called only after a transaction has been removed or force-closed; sets the state to match
	 * the type of the next head, so the caller sees another COMPLETE and reads it with the same
	 * getters.
	 */
	protected static void nextComplete()
	{
        if (mTransactions.size() == 0)
		{
			SSIAP.clearState();
			SSIAP.clearLastError();
		}
		else
		{
			if (TYPE_DEFAULT == mTransactions.get(0).type)
			{
				mState = STATE_PURCHASE_COMPLETE;
				mSubState = SUBSTATE_PURCHASE_DONE;
			}
			else
			{
				mState = STATE_INCOMPLETE_PURCHASE_COMPLETE;
				mSubState = SUBSTATE_INCOMPLETE_PURCHASE_DONE;
			}
		}
	}

	/**
	 * Maps a WAIT state to its matching EXCEPT state; any other state becomes the generic
	 * STATE_EXCEPT, and the error code is left for the caller to set.
	 */
	protected static void onExcept()
	{
		int oldState = mState;
		if ((STATE_READ_PRODUCT_WAIT == mState))
		{
			mState = STATE_READ_PRODUCT_EXCEPT;
			mSubState = SUBSTATE_READ_PRODUCT_DONE;
		}
		else if ((STATE_PURCHASE_WAIT == mState))
		{
			mState = STATE_PURCHASE_EXCEPT;
			mSubState = SUBSTATE_PURCHASE_DONE;
		}
		else if ((STATE_INCOMPLETE_PURCHASE_WAIT == mState))
		{
			mState = STATE_INCOMPLETE_PURCHASE_EXCEPT;
			mSubState = SUBSTATE_INCOMPLETE_PURCHASE_DONE;
		}
		else
		{
			mState = STATE_EXCEPT;
			mSubState = SUBSTATE_EXCEPT;
		}
		
		Log.e("SSIAP-java", "onExcept - oldState:" + oldState + ", newState:" + mState + "susState:" + mSubState);		
	}

	/**
	 * Picks the failure state from the transaction's type rather than the current state, and
	 * throws NullPointerException if transaction is null.
	 */
	protected static void onExceptByTransaction(Transaction transaction)
	{
		int oldState = mState;
		if (TYPE_DEFAULT == transaction.type)
		{
			mState = STATE_PURCHASE_EXCEPT;
			mSubState = SUBSTATE_PURCHASE_DONE;
		}
		else if (SSIAP.TYPE_INCOMPLETE_PURCHASE == transaction.type)
		{
			mState = STATE_INCOMPLETE_PURCHASE_EXCEPT;
			mSubState = SUBSTATE_INCOMPLETE_PURCHASE_DONE;
		}
		else
		{
			mState = STATE_EXCEPT;
			mSubState = SUBSTATE_EXCEPT;
		}
		
		Log.e("SSIAP-java", "onExceptByTransaction - oldState:" + oldState + ", newState:" + mState + "susState:" + mSubState);		
	}	

	/**
	 * 라이브러리 열기
	 */
	public static void open(Context packageContext) 
	{
	    if (SSIAP.mIsOpened)
	    {
	    	Log.e("SSIAP-java", "open - duplicated");
	        return;
	    }
	
		if (null == packageContext)
		{
			Log.e("SSIAP-java", "open - packageContext is null");
			return;
		}
		
	    // The flag is set before the helper is built, so a failed setup still leaves the library
	    // open with the error recorded in the state.
	    SSIAP.mIsOpened = true;
	    SSIAP.mIsReadedProductInfos = false;
	
	    SSIAP.mProductInfoTable = new Hashtable<String, SkuDetails>();
	    SSIAP.mReadProductThreadActivated = false;
	    SSIAP.mState = SSIAP.STATE_NONE;
	    SSIAP.mSubState = SSIAP.SUBSTATE_NONE;
	    SSIAP.mLastErrorCode = SSIAP.ERROR_NONE;
	    SSIAP.mTransactions = new Vector<SSIAP.Transaction>();
	
	    SSIAP.loadBillingSystem(packageContext);
	
	    return;
	}	

	/**
	 * 상품정보 요청
	 */
	public static void readProductInfos(final String[] productIDs)
	{
    	if (false == SSIAP.isAvailable())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not available!!");
			return;
		}		

		// Entering the wait state here, before the thread starts, lets polling and
		// cancelReadProductInfos see the read at once.
		SSIAP.mState = SSIAP.STATE_READ_PRODUCT_WAIT;
		SSIAP.mSubState = SSIAP.SUBSTATE_READ_PRODUCT_REQUEST;

		final ReadProductInfosListener listener = new ReadProductInfosListener() 
		{
			public void onFinish(int newState, int lastError, Exception except, Hashtable<String, SkuDetails> productInfos)
			{
				switch (newState) 
				{
					case STATE_READ_PRODUCT_COMPLETE:
						if (null != productInfos)
						{
							// putAll merges, so entries from earlier reads stay unless they are
							// cleared or erased first.
							mProductInfoTable.putAll(productInfos);
							if (mDebug) Log.d("SSIAP-java", "READ_PRODUCT_PUSHED!");
						}

						if (mDebug)
						{
							Log.d("SSIAP-java", "CHECK:mProductInfoTable");
			                Enumeration<String> e = mProductInfoTable.keys();			        
			                while(e.hasMoreElements()) 
			                {			
			                	String productId = e.nextElement();
			                	Log.d("SSIAP-java", "DONE_SKU:" + productId + ", INFO:" + mProductInfoTable.get(productId).toString());
			                }
						}

						SSIAP.mIsReadedProductInfos = true;
						break;
						
					// Failures keep the previous table and record the error code; on either path
					// the state becomes newState, and finishReadProductInfos has to acknowledge
					// it.
					case STATE_READ_PRODUCT_EXCEPT:
					default:
	                	if (null != except) except.printStackTrace();
						SSIAP.mLastErrorCode = lastError;
						break;
				}
		    	
				SSIAP.mState = newState;
				SSIAP.mSubState = SUBSTATE_READ_PRODUCT_DONE;
			}
		};

		mReadProductThreadActivated = true;
		
		// 20개 단위로 나누어 조회
		final Handler handler = new Handler(Looper.getMainLooper());
		// Runs the queries on a worker thread because getSkus is called synchronously here, and
		// posts each result back to the main looper.
		new Thread(new Runnable() 
		{
			public void run() 
			{
				if (mReadProductThreadActivated) 
				{
		            // outSkus gets one batch's results and is cleared after merging; resultSkus
		            // builds up the whole read and is handed to the listener only when every batch
		            // succeeds.
		            final Hashtable<String, SkuDetails> outSkus = new Hashtable<String, SkuDetails>();
		            final Hashtable<String, SkuDetails> resultSkus = new Hashtable<String, SkuDetails>();
		            
					int index = 0;
					while (mReadProductThreadActivated) 
					{
						int count = 20;
						ArrayList<String> querySkus = new ArrayList<String>();
						// Takes up to 20 IDs per batch from index onward; for 45 IDs the batches
						// are 20, 20 and 5, and the break after the third one ends the loop.
						for(; (index < productIDs.length) && (count > 0); count--)
						{
							if (false == mReadProductThreadActivated)
							{
								if (mDebug) Log.d("SSIAP-java", "READ_PRODUCT_INFO_CANCELD");
								return; // 강제 종료
							}
							
							if (mDebug) Log.d("SSIAP-java", "READ_PRODUCT_INFO[" + index + "]:" + productIDs[index]);
							querySkus.add(productIDs[index]);
							index++;	
						}						
						
						try
						{						
							if (false == mReadProductThreadActivated)
							{
								if (mDebug) Log.d("SSIAP-java", "READ_PRODUCT_INFO_CANCELD");
								return; // 강제 종료
							}						
							
				            // A nonzero return counts as failure of the whole read, even if
				            // earlier batches succeeded, and their results are discarded.
				            int ret = mHelper.getSkus("inapp", querySkus, outSkus);
				            
							if (mDebug) 
				            {
				                Log.d("SSIAP-java", "CHECK:outSkus");
				                Enumeration<String> e = outSkus.keys();			        
				                while(e.hasMoreElements()) 
				                {	
									if (false == mReadProductThreadActivated)
									{
										if (mDebug) Log.d("SSIAP-java", "READ_PRODUCT_INFO_CANCELD");
										return; // 강제 종료
									}
									
				                	String productId = e.nextElement();
				                	Log.d("SSIAP-java", "OUT_SKU:" + productId + ", INFO:" + outSkus.get(productId).toString());
				                }
				            }
				            
				            if (0 != ret)
				            {
				            	if (false == mReadProductThreadActivated)
								{
				            		if (mDebug) Log.d("SSIAP-java", "READ_PRODUCT_INFO_CANCELD");
									return; // 강제 종료
								}
								
				            	handler.post(new Runnable() 
				        		{
				        		    @Override
				        		    public void run() 
				        		    {
				        		    	listener.onFinish(STATE_READ_PRODUCT_EXCEPT, ERROR_TRANSACTION_EXCEPT, null, null);
				        		    }
				        		});
				            	return;
				            }
				            else
				            {
				            	resultSkus.putAll(outSkus);
				            	outSkus.clear();
				            }
				            
				            // query메소드 실행 후 query된 결과는 outSkus에 저장됨.
				            // outSkus의 정보를 resultSkus에 저장											
						} 
						catch (final Exception e) 
						{
				            //이곳은 IabHelper get sku를 이용한 부분을 실패했을 때 에러메시지를 처리하는 부분입니다.            
				            //메인 스레드로 result 메시지를 보내어 처리합니다.
							handler.post(new Runnable() 
			        		{
			        		    @Override
			        		    public void run() 
			        		    {
			        		    	listener.onFinish(STATE_READ_PRODUCT_EXCEPT, ERROR_TRANSACTION_EXCEPT, e, null);
			        		    }
			        		});
							return;							
						}
						
						// Leaves the batch loop once every ID has been queried; with an empty
						// array the first pass queries an empty list and then breaks here.
						if (index >= productIDs.length)
							break;
					}

					// A cancel that arrives after the last batch still stops the success result
					// from being posted.
					if (false == mReadProductThreadActivated)
					{
						if (mDebug) Log.d("SSIAP-java", "READ_PRODUCT_INFO_CANCELD");
						return; // 강제 종료
					}					
					
					handler.post(new Runnable() 
	        		{
	        		    @Override
	        		    public void run() 
	        		    {
	        		    	listener.onFinish(STATE_READ_PRODUCT_COMPLETE, ERROR_NONE, null, resultSkus);
	        		    }
	        		});
				} 
				else
				{
					// 강제 종료
					if (mDebug) Log.d("SSIAP-java", "READ_PRODUCT_INFO_CANCELD");
				}
			}
		}).start();
	}

	/**
	 * 디버그 On/Off
	 */
	public static void setDebug(boolean onoff) 
	{
    	mDebug = onoff;
	}

    /**
     * storeAuthToken 설정
     */
    public static void setStoreAuthToken(String storeAuthToken)
    {
        mStoreAuthToken = storeAuthToken;
    }

	/**
	 * 미처리 항목 결제 진행(없어도 호출)
	 */
	public static void startIncompletePurchaseFlow() 
	{
		if (false == SSIAP.isAvailable())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not available!!");
			return;
		}

		if (SSIAP.isAvailable())
	    {
	        // 플로우 시작
	        SSIAP.startIncompleteTransactionFlow();
	    }
	    else
	    {
	    	Log.w("SSIAP-java", "startIncompletePurchaseFlow - except:plaese wait.");
	    }
	}

	/**
	 * The inventory query is posted to the main looper; its callback queues every owned purchase
	 * whose SKU isn't already queued, giving each a new handle and TYPE_INCOMPLETE_PURCHASE.
	 */
	private static void startIncompleteTransactionFlow() 
	{
    	if (false == SSIAP.isAvailable())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not available!!");
			return;
		}		

		try
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() 
			{
			    @Override
			    public void run() 
			    {
					mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() 
					{
				        public void onQueryInventoryFinished(IabResult result, Inventory inv) 
				        {
						    if (result.isSuccess()) 
				            {	
				            	List<Purchase> purchaseList = inv.getAllPurchases();
				                if (purchaseList.size() > 0)
				                {
				                	mState = STATE_INCOMPLETE_PURCHASE_WAIT;
									mSubState = SUBSTATE_INCOMPLETE_PURCHASE_READ;								
				                	
				                	// With owned A and B and A already queued, only B is added and
				                	// the state becomes COMPLETE; if every SKU is already queued,
				                	// the state becomes NOTFOUND.
				                	boolean isNewPurchase = false;
				                    for (int i = 0; i < purchaseList.size(); i++)
				                    {				                    	
				                    	Purchase purchase = purchaseList.get(i);				        				
				                    	{
							                if (null == findTransactionByProductId(purchase.getSku()))
							                {
				                    			int handle = ++mTransactionHandlingCounter;
						        				insertTransaction(handle , TYPE_INCOMPLETE_PURCHASE, purchase);
							                    isNewPurchase = true;
							                }				                    		
				                    	}
				                    }
				                	
									if (isNewPurchase)
									{
										mState = STATE_INCOMPLETE_PURCHASE_COMPLETE;
										mSubState = SUBSTATE_INCOMPLETE_PURCHASE_DONE;
									}
									else
									{
										// 새로운 내용없음
										mState = STATE_INCOMPLETE_PURCHASE_NOTFOUND;
										mSubState = SUBSTATE_INCOMPLETE_PURCHASE_DONE;
									}								
				                }
				                else
				                {
				                	// 조회 결과 미결제 내역 없음
				                	mState = STATE_INCOMPLETE_PURCHASE_EMPTY;
									mSubState = SUBSTATE_INCOMPLETE_PURCHASE_DONE;
				                }
					        } 
				            else 
				            {
				            	// 미결제 조회 실패
				                Log.e("SSIAP-java", "SSIAP bad inventory:" + result.getResponse() + ", RAW:" + result.getRawResponse());
				                // A failed query reuses NOTFOUND, so polling can't tell it apart
				                // from "nothing new"; only the log shows the response.
				                mState = STATE_INCOMPLETE_PURCHASE_NOTFOUND;
								mSubState = SUBSTATE_INCOMPLETE_PURCHASE_DONE;                	
				            }
				        }
				    });
			    }
			}, 0);
		}
		catch(Exception e)
		{
			// Only exceptions thrown while posting land here, not failures inside the later
			// callback; the activity and purchase flow are reset, but the state is left as it was.
			e.printStackTrace();
			
            if (SSIAPActivity.isOpened())
    		{
    			Log.w("SSIAP-java", "startIncompleteTransactionFlow - force close purchase activity. state:" + mState);
				SSIAPActivity.closePurchaseActivity();
    		}
    		
    		if (mIsCallPurchaseFlow)
    		{
    			mIsCallPurchaseFlow = false;
    			Log.w("SSIAP-java", "startIncompleteTransactionFlow - force clear purchase flow. state:" + mState);
    			mHelper.handleActivityResult(REQUEST_PURCHASE, 1, null);
    		}
		}

		return;
	}

	/**
	 * 결제 진행
	 */
	public static void startPurchaseFlow(String productID) 
	{
    	if (false == SSIAP.isAvailable())
		{
			if (mDebug) Log.e("SSIAP-java", "SSIAP not available!!");
			return;
		}		

		// The context is set by loadBillingSystem and cleared by unloadBillingSystem, so this
		// catches a billing system torn down between the checks.
		if (null == mPackageContext) 
		{
			mState = SSIAP.STATE_PURCHASE_EXCEPT;
			mSubState = SUBSTATE_PURCHASE_DONE;
			mLastErrorCode = ERROR_PACKAGE_CONTEXT_IS_NULL;
			Log.e("SSIAP-java", "startPurchaseFlow - error:activity is null");
			return;
		}
		else 
		{
			mState = STATE_PURCHASE_WAIT;
			mSubState = SUBSTATE_PURCHASE_LAUNCH_ACTIVITY;
			
			try
			{
				// The activity takes over the purchase from here; the shown code queues no
				// transaction and sets no state past SUBSTATE_PURCHASE_LAUNCH_ACTIVITY.
				SSIAPActivity.launchPurchaseActivity(mPackageContext, productID);				
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mState = SSIAP.STATE_PURCHASE_EXCEPT;
				mSubState = SUBSTATE_PURCHASE_DONE;
				mLastErrorCode = ERROR_TRANSACTION_EXCEPT;
			}			
		}
	}	

	/**
	 * The helper is nulled even if dispose throws, so a failed dispose never leaves a half-live
	 * helper behind for isAvailable() to accept.
	 */
	private static void unloadBillingSystem() 
	{
		if (null != mHelper) 
		{
			try
			{
				mHelper.dispose();				
			}
			catch (Exception e)
			{
				Log.e("SSIAP-java", "unloadBillingSystem - iabHelper dispose except:" + e);
			}
			mHelper = null;
		}		
		mPackageContext = null;
	}
	
	/**
	 * Keeps the handle and receipt so it can resubmit the same consume; the same listener object
	 * is passed back in, so retryCount grows across retries.
	 */
	static class OnConsumeListener implements IabHelper.OnConsumeFinishedListener 
	{
		public int 		handleKeep;
		public Purchase receiptKeep;
		public int 		retryCount;	
		public int 		retryMaxNum;	
		
	    public OnConsumeListener(int handle, Purchase receipt, int retryMax)
	    {
	    	this.handleKeep = handle;
	    	this.receiptKeep = receipt;
	    	this.retryCount = 0;
	    	this.retryMaxNum = retryMax;
	    }
		
	    @Override
	    public void onConsumeFinished(Purchase purchase, IabResult result) 
	    {
	    	// On success nothing is done, since finishTransaction already removed the transaction
	    	// and advanced the state.
	    	if (!result.isSuccess())
	    	{
	    		// With retryMax 5, as finishTransaction passes, there are up to 6 consume calls in
	    		// total before the failure is logged as fatal.
	    		if (this.retryCount < this.retryMaxNum)
	    		{
	    			this.retryCount++;
	    			Log.w("SSIAP-java", "finishTransaction - error:consume failed! handle:" + this.handleKeep + ", retry:(" + this.retryCount + "/" + this.retryMaxNum + ")");
	    			mHelper.consumeAsync(this.receiptKeep, this);
	    		}
	    		else
	    		{
	    			// 컨슘 실패!!!!
	    			Log.e("SSIAP-java", "finishTransaction - error:consume failed!!!! handle:" + this.handleKeep + ", fatal error!!!");	
	    		}
	    	}
	    }
	}	
};
