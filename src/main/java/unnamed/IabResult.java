package unnamed;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponse()} and {@link #getMessage()}, respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {
    public int mResponse;
    public String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // A null or blank message falls back to the plain response description. Otherwise the
        // description is appended, as in "msg (response: <desc>)".
        if (message == null || message.trim().length() == 0) {
            mMessage = BillingHelper.getResponseDesc(response);
        } else {
            mMessage = message + " (response: " + BillingHelper.getResponseDesc(response) + ")";
        }
    }
    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    /**
     * Only code 0 counts as success, and every other code is a failure.
     */
    public boolean isSuccess() { return mResponse == BillingHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + getMessage(); }
}
