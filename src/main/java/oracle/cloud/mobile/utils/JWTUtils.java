/*
 * Splits a dot-separated JWT, URL-safe Base64-decodes one segment as UTF-8 and parses it into a
 * JSONObject. getHeader uses the first segment and getBody the second. getAudience builds on
 * getBody to read the "aud" claim. Decoding or parsing failures are logged and give a null result
 * instead of an exception.
 */
package oracle.cloud.mobile.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import oracle.cloud.mobile.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JWTUtils {

    private static final String TAG = JWTUtils.class.getSimpleName();

    public static JSONObject getHeader(String JWTEncoded) {
        JSONObject jwtHeader = null;
        try {
            // String.split takes a regex, so the dot must be escaped; an unescaped "." would match
            // every character.
            String[] split = JWTEncoded.split("\\.");
            String jwtHeaderString = getJson(split[0]);
            Logger.debug(TAG, "JWT_DECODED:Header: " + jwtHeaderString);
            jwtHeader = new JSONObject(jwtHeaderString);
        } catch (JSONException js) {
            Logger.debug(TAG, "Json Exception while parsing jwt token header: " + js.getMessage());
        } catch (UnsupportedEncodingException e) {
            Logger.debug(TAG, "UnsupportedEncodingException while parsing jwt token header: " + e.getMessage());
        } finally {
            // Because the return sits in finally, any other exception raised in the try, such as a
            // token with no dot or a null token, is also discarded and null is returned.
            return jwtHeader;
        }
    }

    public static JSONObject getBody(String JWTEncoded) {
        JSONObject jwtBody = null;
        try {
            String[] split = JWTEncoded.split("\\.");
            // Index 1 is the payload, so for "a.b.c" the segment "b" is decoded.
            String jwtBodyString = getJson(split[1]);
            Logger.debug(TAG, "JWT_DECODED:Body: " + jwtBodyString);
            jwtBody = new JSONObject(jwtBodyString);
        } catch (JSONException js) {
            Logger.debug(TAG, "Exception while parsing jwt token body: " + js.getMessage());
        } catch (UnsupportedEncodingException e) {
            Logger.debug(TAG, "Exception while parsing jwt token body: " + e.getMessage());
        } finally {
            return jwtBody;
        }
    }

    public static String getAudience(String JWTEncoded) {
        JSONObject jsonObject = getBody(JWTEncoded);
        String aud = null;
        try {
            // If getBody returned null, the exception from this call is dropped by the finally
            // return and aud stays null.
            aud = jsonObject.getString("aud");
        } catch (JSONException je) {
            Logger.debug(TAG, "Exception while retrieving audience value: " + je.getMessage());
        } finally {
            return aud;
        }
    }

    private static String getJson(String strEncoded) throws UnsupportedEncodingException{
        // URL_SAFE decodes the '-' and '_' alphabet that JWT segments use in place of '+' and '/'.
        byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }
}
