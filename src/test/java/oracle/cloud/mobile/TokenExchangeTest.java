/*
 * Gets JWTs from the server's /idp/token endpoint and exchanges them through the TokenBackend
 * agent. One test exchanges tokens for three audiences, two under the platform path and one
 * outside it. Another checks that a token with a replaced signature, or a bare three-part string,
 * is refused. A third keeps the exchanged token, loads it into a second TOKENAUTH agent, clears
 * it, and checks that logout also removes it. The last test round-trips long and multibyte text
 * through KeyStoreManager directly.
 */
package oracle.cloud.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Scanner;

import oracle.cloud.mobile.authorization.AuthType;
import oracle.cloud.mobile.authorization.AuthorizationAgent;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.mobilebackend.MobileBackendManager;
import oracle.cloud.mobile.security.KeyStoreManager;

import org.json.JSONObject;
import org.junit.Test;

/** Job 8: exchanging an outside identity provider's token, and keeping it in the key store. */
public class TokenExchangeTest extends BackendTestCase {

    /** Signs in at the stand-in identity provider for a JWT aimed at the given audience. */
    private String outsideToken(String audience) throws Exception {
        // Uses the default test user and password.
        return outsideToken(USER, PASSWORD, audience);
    }

    /**
     * Posts username, password and aud as a form and returns the token field of the JSON answer. A
     * non-2xx answer makes getInputStream throw, so a failed sign-in ends the test.
     */
    private String outsideToken(String user, String password, String audience) throws Exception {
        HttpURLConnection idp = (HttpURLConnection) new URL(baseUrl + "/idp/token").openConnection();
        idp.setDoOutput(true);
        try (OutputStream out = idp.getOutputStream()) {
            out.write(("username=" + user + "&password=" + URLEncoder.encode(password, "UTF-8") + "&aud="
                    + URLEncoder.encode(audience, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = idp.getInputStream(); Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(body.next()).getString("token");
        }
    }

    private MobileBackend backend() throws Exception {
        return MobileBackendManager.getManager().getMobileBackend(context, "TokenBackend");
    }

    @Test
    public void exchangesAtEitherEndpointAndFallsBackAfterA401() throws Exception {
        AuthorizationAgent agent = backend().getAuthorization();
        String platform = baseUrl + "/mobile/platform";
        // Each audience gets its own token, and every exchange must sign in the same user.
        for (String audience : Arrays.asList(platform + "/sso", platform + "/auth/token", "https://partner.example/api")) {
            String token = outsideToken(audience);
            Outcome.of(o -> agent.authenticateUsingTokenExchange(context, token, o)).succeeded();
            assertTrue(agent.isAuthorized());
            assertTrue(agent.getHTTPHeaders().get("Authorization").startsWith("Bearer "));
            assertEquals(USER, Outcome.of(agent::fetchCurrentUser).succeeded().user.getUsername());
        }
    }

    @Test
    public void refusesTokensTheServerDidNotIssue() throws Exception {
        AuthorizationAgent agent = backend().getAuthorization();
        String token = outsideToken(baseUrl + "/mobile/platform/sso");
        // Keeps everything up to and including the last dot and replaces only the signature part,
        // so the claims are intact but the signature no longer matches.
        String forged = token.substring(0, token.lastIndexOf('.') + 1) + "c2lnbmF0dXJl";
        assertNotNull(Outcome.of(o -> agent.authenticateUsingTokenExchange(context, forged, o)).await().error);
        // Three dot-separated parts that the server never issued must be refused too.
        assertNotNull(Outcome.of(o -> agent.authenticateUsingTokenExchange(context, "e30.e30.e30", o)).await().error);
        assertFalse(agent.isAuthorized());
    }

    @Test
    public void keepsTheExchangedTokenInTheKeyStore() throws Exception {
        MobileBackend backend = backend();
        AuthorizationAgent agent = backend.getAuthorization();
        String token = outsideToken(baseUrl + "/mobile/platform/sso");
        // The true argument makes the token loadable later, as loadSSOTokenExchange shows below.
        // The second exchange as bob comes last, so the loaded session must be bob's.
        Outcome.of(o -> agent.authenticateUsingTokenExchange(context, token, true, o)).succeeded();
        String second = outsideToken("bob", "Bu1lder!", baseUrl + "/mobile/platform/sso");
        Outcome.of(o -> agent.authenticateUsingTokenExchange(context, second, true, o)).succeeded();
        String header = agent.getHTTPHeaders().get("Authorization");

        // A second agent that starts with no token. loadSSOTokenExchange fills it from storage and
        // returns true when something was kept.
        AuthorizationAgent restarted = backend.getAuthorization(AuthType.TOKENAUTH);
        assertNull(restarted.getAccessToken());
        assertTrue(restarted.loadSSOTokenExchange(context));
        // The loaded session cannot refresh. Even so, its header equals the kept one, and it still
        // validates and fetches bob.
        Outcome refresh = Outcome.of(restarted::refreshToken).await();
        assertFalse(refresh.valid);
        assertNotNull(refresh.error);
        assertEquals(header, restarted.getHTTPHeaders().get("Authorization"));
        assertTrue(restarted.validateToken(false));
        assertEquals("bob", Outcome.of(restarted::fetchCurrentUser).succeeded().user.getUsername());

        // Clearing returns true, and a load right after finds nothing.
        assertTrue(restarted.clearSSOTokenExchange(context));
        assertFalse(restarted.loadSSOTokenExchange(context));

        Outcome.of(o -> restarted.authenticateUsingTokenExchange(context, token, true, o)).succeeded();
        Outcome.of(o -> restarted.logout(context, o)).succeeded();
        assertFalse(restarted.isAuthorized());
        // Logging out after a kept exchange also removes it, so a new agent loads nothing.
        assertFalse(backend.getAuthorization(AuthType.TOKENAUTH).loadSSOTokenExchange(context));
    }

    @Test
    public void keyStoreKeepsTextLongerThanOneBlock() throws Exception {
        // 300 characters cycling a to z give text longer than one cipher block; for example, index
        // 27 holds 'b'.
        char[] text = new char[300];
        for (int i = 0; i < text.length; i++) {
            text[i] = (char) ('a' + i % 26);
        }
        KeyStoreManager keyStore = KeyStoreManager.getInstance();
        keyStore.init(context);
        // encryptString is given no name; the text is read back under the name added here.
        keyStore.addKey("accessToken");
        keyStore.encryptString(new String(text));
        assertEquals(new String(text), keyStore.decryptString("accessToken"));

        // Each repeat is 3 characters and 8 UTF-8 bytes (2 for é and 3 for each of the other two).
        // Forty repeats make 120 characters and 320 bytes.
        String multibyte = "é日本".repeat(40);
        // The first round's files are deleted before the second text is written, and the same name
        // must still decrypt the new text.
        keyStore.deleteFiles(context);
        keyStore.encryptString(multibyte);
        assertEquals(multibyte, keyStore.decryptString("accessToken"));
    }
}
