package oracle.cloud.mobile.authorization;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An access token obtained by SSO or by token exchange, valid until its expiry time.
 */
class SSOAuthToken {

    /**
     * The form of Date.toString(), in which the expiry is kept in the key store.
     */
    private static final String DATE_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";

    private final String tokenType;
    private final String token;
    private final Date expireAt;

    /**
     * Reads access_token, token_type and expires_in (seconds from now) from a token response. The
     * expiry is kept to the whole second, as its string form holds no more.
     */
    SSOAuthToken(JSONObject json) throws JSONException {
        // The current time is cut to whole seconds before expires_in is added. For example, now at
        // 1000.9 s with expires_in 3600 gives an expiry at 4600 s, which is at most one second
        // early.
        this(json.getString("token_type"), json.getString("access_token"),
                new Date((System.currentTimeMillis() / 1000 + json.getLong("expires_in")) * 1000));
    }

    /**
     * @param expiresAt the expiry in the form of Date.toString()
     */
    SSOAuthToken(String tokenType, String token, String expiresAt) throws ParseException {
        // Locale.US makes day and month names parse the same on every device. Any other form
        // throws ParseException.
        this(tokenType, token, new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(expiresAt));
    }

    private SSOAuthToken(String tokenType, String token, Date expireAt) {
        this.tokenType = tokenType;
        this.token = token;
        this.expireAt = expireAt;
    }

    String getToken() {
        return token;
    }

    Date getExpireAt() {
        return expireAt;
    }

    boolean isValid() {
        // The token is valid only strictly before its expiry, and invalid from that instant on.
        return expireAt.after(new Date());
    }

    /**
     * @return the Authorization header value, e.g. "Bearer abc"
     */
    String getAuthHeaderValue() {
        // token_type is used as received, so a lowercase "bearer" stays lowercase.
        return tokenType + " " + token;
    }
}
