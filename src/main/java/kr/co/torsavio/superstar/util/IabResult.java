package kr.co.torsavio.superstar.util;

/**
 * The outcome of a billing operation: the response code (0 is success, negative codes are the
 * helper's own) and the raw response that the store gave, with a message for the log.
 */
public class IabResult {
    /**
     * mResponse decides isSuccess; mRawResponse keeps what the store said. For example, a failed
     * verification is -1003 with raw 0.
     */
    int mResponse;
    int mRawResponse;
    String mMessage;

    public IabResult(int response, int rawResponse, String message) {
        mResponse = response;
        mRawResponse = rawResponse;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public int getRawResponse() { return mRawResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response:" + mResponse + ", raw:" + mRawResponse + ")";
    }
}
