/*
 * Fetches the signed-in user's profile from a URL on a background thread as soon as it is
 * constructed, and reports the outcome through a UserRegistrationCallback. The constructor stores
 * its inputs in fields that the inner task reads. The task builds headers with getHTTPHeaders,
 * sends a GET and parses a 200 response into a User. Back on the main thread, it picks that result
 * or a fallback before calling onComplete. Basic auth sends encoded credentials, while any other
 * auth type sends the OAuth token as a bearer header.
 */
package oracle.cloud.mobile.authorization;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.utils.ModuleList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PopulateUserDetails {

    /**
     * For basic auth, joins name and password as name:password and Base64-encodes the UTF-8 bytes
     * without line breaks, so "a:b" becomes "Basic YTpi". When the credentials or the token object
     * are missing, it logs and returns an empty map, and the request is still sent with no
     * Authorization header.
     */
    public Map<String, String> getHTTPHeaders() {
        Map<String, String> headerMap = new HashMap<String, String>();
        if (AuthType.BASIC_AUTH.equalsName(authType)) {
            if (userObjectInternal == null || TextUtils.isEmpty(userObjectInternal.getUsername())
                    || TextUtils.isEmpty(userObjectInternal.getPassword())) {
                Logger.error(TAG, "Credentials not found. Please make sure you are logged in");
                return headerMap;
            }
            String textToEncode = userObjectInternal.getUsername() + ":"
                    + userObjectInternal.getPassword();
            String base64 = null;
            try {
                base64 = new String(Base64.encode(textToEncode.getBytes("utf-8"), Base64.NO_WRAP));
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, e.getMessage());
                return headerMap;
            }
            headerMap.put("Authorization", "Basic " + base64);
            headerMap.put("Oracle-Mobile-Backend-Id", backendId);
            headerMap.put(ModuleList.getKey(), ModuleList
                    .getTrackHeaderValue(PopulateUserDetails.class.getSimpleName()));
        } else {
            // Every auth type other than basic is treated as token-based and adds only the
            // Authorization header, with no backend id or tracking header.
            if (mcsoAuthToken == null) {
                Logger.error(TAG, "Authorization module is not yet initialized");
                return headerMap;
            }
            headerMap.put("Authorization", mcsoAuthToken.getTokenType() + " "
                    + mcsoAuthToken.getAccessToken());
        }
        return headerMap;
    }

    /**
     * Package-private state, filled once by the constructor and read by the inner task;
     * userObjectExternal is written only in onPostExecute.
     */
    String authType;
    String backendId;
    MCSOAuthToken mcsoAuthToken;
    String url;
    User userObjectInternal;
    User userObjectExternal;
    UserRegistrationCallback userRegistrationCallback;
    protected final static String TAG = PopulateUserDetails.class.getSimpleName();

    PopulateUserDetails(User userObjectInternal, String url, String backendId,
            UserRegistrationCallback userRegistrationCallback, String authType,
            MCSOAuthToken mcsoAuthToken) {
        this.userObjectInternal = userObjectInternal;
        this.url = url;
        this.backendId = backendId;
        this.userRegistrationCallback = userRegistrationCallback;
        this.authType = authType;
        this.mcsoAuthToken = mcsoAuthToken;
        // The task starts last, after every field is assigned, because doInBackground reads them.
        new UserDetails().execute();
    }

	public class UserDetails extends AsyncTask<Void, Void, User> {
		@Override
		protected User doInBackground(Void... params) {
			User userObject = null;
			String responseString = null;
			int statusCode = -1;
			try {
				HttpGet httpget = new HttpGet(url);
				HttpClient httpclient = new DefaultHttpClient();
				Map<String, String> headerMap = getHTTPHeaders();
				if (headerMap != null) {
					for (String key : headerMap.keySet()) {
						httpget.addHeader(key, headerMap.get(key));
					}
				}

				if (Logger.isHTTTPLogEnabled()) {
                    Logger.info(TAG, httpget.getURI().toString());
                    Logger.info(TAG, httpget.getMethod().toString());
					Logger.info(TAG, headerMap.keySet().toString());
                    Logger.info(TAG, httpget.getParams().toString());
				}

				HttpResponse responseBody = httpclient.execute(httpget);
				statusCode = responseBody.getStatusLine().getStatusCode();
				// Only a 200 response is parsed; any other status leaves userObject null without
				// an exception, which leads to the fallback user later.
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity entity = responseBody.getEntity();
					responseString = EntityUtils.toString(entity);
					userObject = User.jsonToObject(responseString);
				} 
			} catch (Exception exception) {
				// responseString is set only after a 200 body was read, so the detailed JSON
				// logging runs only when the failure comes after that point. A missing "o:ecid"
				// field throws JSONException, which is caught and logged.
				if (responseString != null && User.isJSONCompatible(responseString)) {
					try {
						JSONObject jsonObject = new JSONObject(responseString);
						Logger.error(TAG, "HTTP Response code: " + statusCode);
                        Logger.error(TAG, jsonObject.toString());
                        Logger.error(TAG, "ECID: " + jsonObject.getString("o:ecid"));
					} catch (JSONException e) {
                        Logger.error(TAG, e.getMessage());
					}
				} else {
                    Logger.debug(TAG, exception.getMessage());
				}
			}
			return userObject;
		}

		@Override
		protected void onPostExecute(User result) {
			super.onPostExecute(result);
			/** Use the API result, otherwise fall back to the locally known user name */
			if (result != null) {
				userObjectExternal = result;
			} else if (userObjectInternal != null) {
				// The fallback carries only the local user name, with a null password and an empty
				// property map.
				userObjectExternal = new User(userObjectInternal.getUsername(), null,
						new HashMap<String, Object>());
			} else {
				userObjectExternal = null;
			}
			
			if(Logger.isHTTTPLogEnabled() && userObjectExternal != null){
				Logger.info(TAG, userObjectExternal.getUsername());
				Logger.info(TAG, userObjectExternal.getFirstName());
				Logger.info(TAG, userObjectExternal.getLastName());
				Logger.info(TAG, userObjectExternal.getEmail());
			}

			// The error depends only on whether a local user was given: with none, onComplete gets
			// a "User is offline" exception even if the server returned a user.
			if (userObjectInternal == null) {
				userRegistrationCallback.onComplete(new ServiceProxyException("User is offline"),
						userObjectExternal);
			} else {
				userRegistrationCallback.onComplete(null, userObjectExternal);
			}
		}

	}

}
