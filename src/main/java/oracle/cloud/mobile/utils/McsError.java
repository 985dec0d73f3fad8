package oracle.cloud.mobile.utils;

/**
 * Each single-argument constructor sets only its own field, so the other fields stay at their
 * defaults: the code at 0 and the message and exception at null.
 */
public class McsError {
    private int mErrorCode;
    private String mMessage;
    private Exception mException;

    /**
     * @return Exception occurred during operation, e.g. JSONException
     */
    public Exception getException() {
        return mException;
    }

    /**
     * @return Error message text
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * @return Error Code
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Initializes McsError with an exception
     * 
     * @param ex Exception
     */
    public McsError(Exception ex) {
        this.mException = ex;
    }

    /**
     * Initializes McsError with a message
     * 
     * @param msg Message
     */
    public McsError(String msg) {
        this.mMessage = msg;
    }

    /**
     * Initializes McsError with an error code
     * 
     * @param code Error code
     */
    public McsError(int code) {
        // A code of 0 cannot be told apart from an error that carries no code.
        this.mErrorCode = code;
    }

    /**
     * Initializes McsError with an exception, message and error code
     * 
     * @param ex Exception
     * @param msg Message
     * @param code Error code
     */
    public McsError(Exception ex, String msg, int code) {
        this.mErrorCode = code;
        this.mMessage = msg;
        this.mException = ex;
    }
}
