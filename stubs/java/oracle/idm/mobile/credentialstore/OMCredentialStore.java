/*
 * Stand-in for the identity package oracle.idm.mobile (client side of sign-in), which cannot be
 * had here: only what the library calls, doing the work over HTTP. Not part of the library jar.
 */
package oracle.idm.mobile.credentialstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Credentials kept for offline sign-in, in the app's private preferences: the user name and a
 * salted hash of the password, never the password itself.
 */
public class OMCredentialStore {

    private final SharedPreferences prefs;

    public OMCredentialStore(Context context) {
        prefs = context.getSharedPreferences("oracle.idm.mobile.credentials", Context.MODE_PRIVATE);
    }

    public OMCredential getCredential(String key) {
        String userName = prefs.getString(key + ".user", null);
        return userName == null ? null : new OMCredential(userName);
    }

    public void deleteCredential(String key) {
        prefs.edit().remove(key + ".user").remove(key + ".hash").apply();
    }

    public void addCredential(String key, String userName, String password) {
        prefs.edit().putString(key + ".user", userName).putString(key + ".hash", hash(key, password)).apply();
    }

    /** True when a credential is kept under the key for this user name and password. */
    public boolean verify(String key, String userName, String password) {
        return userName != null && password != null && userName.equals(prefs.getString(key + ".user", null))
                && hash(key, password).equals(prefs.getString(key + ".hash", null));
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest.digest(password.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
