/*
 * Runs a browser sign-in. The callback form builds the authorization URL from the SSO config,
 * shows it in a WebView laid over the activity, and watches each navigation for the redirect URI.
 * On the redirect, readToken turns its parameters into the held token, the WebView is removed, and
 * the callback gets null or the failure. The blocking form wraps the callback form with a latch;
 * refreshToken, isAuthorized and logout only inspect or clear the held token and cookies.
 */
package oracle.cloud.mobile.authorization;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.MobileBackend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user in through the backend's SSO page, shown in a WebView over the activity. The page
 * ends by redirecting to the configured redirect URI with the token in its fragment or query.
 */
class SSOAuthService {

    private static final String TAG = SSOAuthService.class.getSimpleName();

    private final SSOConfig mConfig;
    /**
     * Set only by a successful readToken and cleared by logout; isAuthorized just tests it for
     * null.
     */
    private SSOAuthToken mToken;

    SSOAuthService(SSOConfig config, MobileBackend backend) {
        mConfig = config;
    }

    /**
     * Shows the SSO page; the callback runs on the UI thread, with null once a token is held.
     */
    void authorizeSSO(final Activity activity, final boolean clearCookies, final AuthorizationCallback callback) {
        // A WebView must be created and used on the UI thread; if the caller already is on it, the
        // page is shown at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoginPage(activity, clearCookies, callback);
            }
        });
    }

    /**
     * Blocks until the sign-in ends; to be called off the UI thread.
     *
     * @return the failure, or null on success
     */
    ServiceProxyException authorizeSSO(Activity activity, boolean clearCookies) {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the callback hand its result out of the anonymous class, and
        // the latch's countDown and await make that write visible here.
        final ServiceProxyException[] result = new ServiceProxyException[1];
        authorizeSSO(activity, clearCookies, new AuthorizationCallback() {
            @Override
            public void onCompletion(ServiceProxyException exception) {
                result[0] = exception;
                done.countDown();
            }
        });
        try {
            // Called on the UI thread, this never returns, because the WebView callbacks that open
            // the latch need that same blocked thread.
            done.await();
        } catch (InterruptedException e) {
            return new ServiceProxyException(e);
        }
        return result[0];
    }

    private void showLoginPage(Activity activity, boolean clearCookies, final AuthorizationCallback callback) {
        // Drops stored cookies, so the page cannot reuse a session from an earlier sign-in.
        if (clearCookies) {
            CookieManager.getInstance().removeAllCookies(null);
        }
        String url;
        try {
            // An endpoint /sso gives /sso?client_id=...&redirect_uri=..., while /sso?x=1 gets the
            // parameters after an &. A null endpoint, client id or redirect URI throws here and
            // becomes a failure.
            url = mConfig.getTokenEndPoint() + (mConfig.getTokenEndPoint().contains("?") ? "&" : "?")
                    + "client_id=" + URLEncoder.encode(mConfig.getClientId(), "UTF-8")
                    + "&redirect_uri=" + URLEncoder.encode(mConfig.getRedirectEndPoint(), "UTF-8");
        } catch (Exception e) {
            callback.onCompletion(new ServiceProxyException("SSO endpoint, client id or redirect URI is missing"));
            return;
        }
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Other pages load normally, and any URL starting with the redirect URI counts as
                // the redirect. Returning true keeps the WebView from loading it.
                if (!url.startsWith(mConfig.getRedirectEndPoint())) {
                    return false;
                }
                close(view, callback, readToken(url));
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                close(view, callback, new ServiceProxyException("SSO page could not be loaded: " + description));
            }
        });
        // Laid over the activity's own views at full size; close takes it away again.
        activity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Logger.debug(TAG, "Loading SSO page " + mConfig.getTokenEndPoint());
        webView.loadUrl(url);
    }

    /**
     * Keeps the token the redirect carries.
     *
     * @return null on success, else the error the redirect reports
     */
    private ServiceProxyException readToken(String redirect) {
        Uri uri = Uri.parse(redirect);
        // The fragment wins over the query. For
        // cb#access_token=abc&token_type=Bearer&expires_in=3600, the fields become those three
        // keys.
        String params = uri.getEncodedFragment() != null ? uri.getEncodedFragment() : uri.getEncodedQuery();
        JSONObject fields = new JSONObject();
        try {
            // Pairs with no = or an empty name are skipped, and a repeated name keeps its last
            // value. When no fields are left, building the token throws and the catch reports that
            // no token came.
            for (String pair : (params == null ? "" : params).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            // An error parameter beats any token fields, and its error_description, when present,
            // is shown in place of the bare code.
            if (fields.has("error")) {
                return new ServiceProxyException("SSO sign-in failed: " + fields.optString("error_description", fields.getString("error")));
            }
            mToken = new SSOAuthToken(fields);
            return null;
        } catch (JSONException | UnsupportedEncodingException e) {
            return new ServiceProxyException("SSO redirect carries no token: " + e.getMessage());
        }
    }

    private void close(WebView view, AuthorizationCallback callback, ServiceProxyException result) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        callback.onCompletion(result);
    }

    SSOAuthToken getToken() {
        return mToken;
    }

    boolean isAuthorized() {
        return mToken != null;
    }

    void refreshToken(RefreshTokenCallback callback) {
        // Nothing is sent to the server: success only means the held token has not expired yet.
        if (mToken != null && mToken.isValid()) {
            callback.onComplete(true, null);
        } else {
            callback.onComplete(false, new ServiceProxyException("The SSO session has expired or was never opened. Please sign in again."));
        }
    }

    void logout(AuthorizationCallback callback) {
        mToken = null;
        // The callback runs at once with null.
        CookieManager.getInstance().removeAllCookies(null);
        callback.onCompletion(null);
    }
}
