/*
 * Stand-in for the identity package oracle.idm.mobile (client side of sign-in), which cannot be
 * had here: only what the library calls, doing the work over HTTP. Not part of the library jar.
 */
package oracle.idm.mobile.auth;

public enum OMAuthenticationChallengeType {
    USERNAME_PWD_REQUIRED, UNTRUSTED_SERVER_CERTIFICATE
}
