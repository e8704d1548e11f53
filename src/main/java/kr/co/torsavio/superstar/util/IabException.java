/*
 * Checked exception that carries an IabResult and uses that result's message as its own; the
 * constructors that take an int pass the same code twice to IabResult together with the message.
 */
package kr.co.torsavio.superstar.util;

public class IabException extends Exception {
    private static final long serialVersionUID = 6181820861495731093L;
	/**
	 * Set once by the constructor; returned by getResult.
	 */
	IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, response, message));
    }
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, response, message), cause);
    }

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() { return mResult; }
    
}
