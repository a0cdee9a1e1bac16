package unnamed;

/**
 * Exception thrown when something goes wrong with in-app billing. An IabException has an associated
 * IabResult (an error). To get the IAB result that caused this exception to be thrown, call
 * {@link #getResult()}.
 */
public class IabException extends Exception {
    public IabResult result;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    /**
     * The exception message is taken from the result, and the result is kept so getResult can
     * return it.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() { return result; }
}
