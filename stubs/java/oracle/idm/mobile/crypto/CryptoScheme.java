/*
 * Stand-in for the identity package oracle.idm.mobile (client side of sign-in), which cannot be
 * had here: only what the library calls, doing the work over HTTP. Not part of the library jar.
 */
package oracle.idm.mobile.crypto;

/** Scheme the caller asks for; the stand-in's store keeps only a hash of the password. */
public enum CryptoScheme {
    AES
}
