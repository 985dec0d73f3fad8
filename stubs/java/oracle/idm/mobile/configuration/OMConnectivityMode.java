/*
 * Stand-in for the identity package oracle.idm.mobile (client side of sign-in), which cannot be
 * had here: only what the library calls, doing the work over HTTP. Not part of the library jar.
 */
package oracle.idm.mobile.configuration;

/** ONLINE signs in at the server only; OFFLINE and AUTO fall back to a kept credential. */
public enum OMConnectivityMode {
    ONLINE, OFFLINE, AUTO
}
