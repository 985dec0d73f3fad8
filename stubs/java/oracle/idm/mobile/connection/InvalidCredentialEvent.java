/*
 * Stand-in for the identity package oracle.idm.mobile (client side of sign-in), which cannot be
 * had here: only what the library calls, doing the work over HTTP. Not part of the library jar.
 */
package oracle.idm.mobile.connection;

import oracle.idm.mobile.OMExceptionEvent;

/** Tells that the server refused the credentials, and how many attempts were made. */
public class InvalidCredentialEvent implements OMExceptionEvent {

    private final int retryCount;

    public InvalidCredentialEvent(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
