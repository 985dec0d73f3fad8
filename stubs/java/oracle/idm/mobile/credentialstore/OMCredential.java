/*
 * Stand-in for the identity package oracle.idm.mobile (client side of sign-in), which cannot be
 * had here: only what the library calls, doing the work over HTTP. Not part of the library jar.
 */
package oracle.idm.mobile.credentialstore;

public class OMCredential {

    private final String userName;

    public OMCredential(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
