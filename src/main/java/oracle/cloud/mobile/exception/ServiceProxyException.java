package oracle.cloud.mobile.exception;

/**
 * Reports a failure of a mobile backend operation: a bad argument or config, a failed request, or
 * an error from the identity service.
 */
public class ServiceProxyException extends Exception {

    public ServiceProxyException(String message) {
        super(message);
    }

    public ServiceProxyException(Throwable cause) {
        super(cause);
    }

    /**
     * @param code the identity service's numeric error code, kept in the message
     */
    public ServiceProxyException(int code, String message, Throwable cause) {
        // The code is put before the message, so 401 with "denied" gives "401: denied".
        super(code + ": " + message, cause);
    }
}
