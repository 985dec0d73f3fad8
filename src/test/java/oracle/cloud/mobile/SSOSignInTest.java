/*
 * Signs in through an SSO WebView inside a Robolectric activity. shownWebView polls the activity's
 * content view until the agent has attached a WebView. signInOnPage fetches the URL last loaded
 * into that WebView, posts the login form with its hidden fields back to the server, and hands the
 * 302 Location to the WebView's client as if the browser had followed it. The first test then
 * checks tokens, fetching and updating the user, and logout. The second runs the blocking sign-in
 * on its own thread and expects a wrong password to come back as an exception.
 */
package oracle.cloud.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.cloud.mobile.authorization.AuthorizationAgent;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.mobilebackend.MobileBackendManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Job 9: SSO in a WebView. Robolectric's WebView loads nothing, so the test plays the browser:
 * it fills in the page the WebView was given and hands the final redirect to its client.
 */
public class SSOSignInTest extends BackendTestCase {

    /**
     * A set-up activity per test instance, whose content view is where the SSO WebView appears.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Polls for up to 10 seconds and idles the main looper each round, so that posted work adding
     * the WebView can run. Returns null if no WebView appears in time.
     */
    private WebView shownWebView() {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup content = activity.findViewById(android.R.id.content);
            for (int i = 0; i < content.getChildCount(); i++) {
                if (content.getChildAt(i) instanceof WebView) {
                    return (WebView) content.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** Submits the sign-in form of the page the WebView loads, and lets it follow the redirect. */
    private void signInOnPage(WebView webView, String password) throws Exception {
        // The \A delimiter makes Scanner return the whole stream as one token, so page holds the
        // full HTML.
        String page;
        try (InputStream in = new URL(shadowOf(webView).getLastLoadedUrl()).openStream();
             Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            page = body.next();
        }
        // Only the password is URL-encoded; USER is sent as it is.
        StringBuilder form = new StringBuilder("username=" + USER + "&password=" + URLEncoder.encode(password, "UTF-8"));
        // Each hidden input is copied into the form. "&amp;" in a value is turned back into "&"
        // before encoding, so a value a&amp;b is posted as a%26b.
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) {
            form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2).replace("&amp;", "&"), "UTF-8"));
        }
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        assertTrue(action.find());
        // The action may be relative, so it is resolved against baseUrl.
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(baseUrl), action.group(1)).openConnection();
        // Redirects are not followed, so the Location header stays readable for the WebView client
        // below.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The wrong-password post in the second test must also answer 302, so the sign-in result
        // is carried by the redirect handed on below.
        assertEquals(302, post.getResponseCode());
        // Passing Location to shouldOverrideUrlLoading replaces the navigation the WebView would
        // do, and that is where the agent receives the result.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, post.getHeaderField("Location"));
    }

    @Test
    public void signsInThroughTheSSOPage() throws Exception {
        AuthorizationAgent agent = MobileBackendManager.getManager().getMobileBackend(context, "SSOBackend").getAuthorization();
        Outcome signIn = Outcome.of(o -> agent.authenticateSSO(activity, true, o));
        WebView webView = shownWebView();
        signInOnPage(webView, PASSWORD);
        signIn.succeeded();
        // When sign-in is done, the WebView has been detached from the activity.
        assertNull(webView.getParent());

        assertTrue(agent.isAuthorized());
        assertTrue(agent.getAccessToken().startsWith("Bearer "));
        assertEquals(agent.getAccessToken(), agent.getHTTPHeaders().get("Authorization"));
        assertTrue(agent.validateToken(false));
        assertTrue(Outcome.of(agent::refreshToken).succeeded().valid);
        assertEquals("Alice", Outcome.of(agent::fetchCurrentUser).succeeded().user.getFirstName());
        // The non-ASCII last name checks that the update keeps UTF-8 text on its way to the server
        // and back.
        Outcome update = Outcome.of(o -> agent.updateUser(o, Collections.<String, Object>singletonMap("lastName", "Pleasançe")));
        assertEquals("Pleasançe", update.succeeded().user.getLastName());
        assertEquals("Pleasançe", Outcome.of(agent::fetchCurrentUser).succeeded().user.getLastName());

        Outcome.of(agent::logout).succeeded();
        assertFalse(agent.isAuthorized());
        assertTrue(agent.getHTTPHeaders().isEmpty());
        // After logout an async refresh reports invalid with an error instead of throwing.
        Outcome refresh = Outcome.of(agent::refreshTokenAsync).await();
        assertFalse(refresh.valid);
        assertNotNull(refresh.error);
    }

    @Test
    public void blockingSignInReturnsTheRefusal() throws Exception {
        AuthorizationAgent agent = MobileBackendManager.getManager().getMobileBackend(context, "SSOBackend").getAuthorization();
        // This overload blocks and returns a ServiceProxyException, so it runs on its own thread
        // while this thread drives the page. get then waits at most 10 seconds.
        FutureTask<ServiceProxyException> signIn = new FutureTask<ServiceProxyException>(() -> agent.authenticateSSO(activity, false));
        new Thread(signIn).start();
        signInOnPage(shownWebView(), "wrong");
        assertNotNull(signIn.get(10, TimeUnit.SECONDS));
        assertFalse(agent.isAuthorized());
    }
}
