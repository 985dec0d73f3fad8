/*
 * Stand-in for the identity package oracle.idm.mobile (client side of sign-in), which cannot be
 * had here: only what the library calls, doing the work over HTTP. Not part of the library jar.
 */
package oracle.idm.mobile.auth;

import java.util.Map;

/** Answers a challenge: proceed with username_key, password_key and iddomain_key, or cancel. */
public interface OMAuthenticationCompletionHandler {

    void proceed(Map<String, Object> responseFields);

    void cancel();
}
