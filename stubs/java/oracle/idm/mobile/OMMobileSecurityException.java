/*
 * Stand-in for the identity package oracle.idm.mobile (client side of sign-in), which cannot be
 * had here: only what the library calls, doing the work over HTTP. Not part of the library jar.
 */
package oracle.idm.mobile;

/** A sign-in failure with a numeric error code in string form. */
public class OMMobileSecurityException extends Exception {

    private final String errorCode;
    private final OMExceptionEvent exceptionEvent;

    public OMMobileSecurityException(String errorCode, String message, Throwable cause, OMExceptionEvent event) {
        super(message, cause);
        this.errorCode = errorCode;
        this.exceptionEvent = event;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }

    public OMExceptionEvent getExceptionEvent() {
        return exceptionEvent;
    }
}
