/*
 * Exercises the agent of the backend named OAuthBackend against the test server. It covers the
 * password and anonymous grants, refusal of a wrong password or of a token endpoint overridden to
 * a file URL, when logout may succeed, and renewal of an expired token. Outcome wraps a call that
 * takes a callback, so a test can either await its error or assert success. Tokens are compared as
 * strings to tell a new grant from the old one.
 */
package oracle.cloud.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import oracle.cloud.mobile.authorization.AuthorizationAgent;
import oracle.cloud.mobile.mobilebackend.MobileBackendManager;

import org.junit.Test;

/** Jobs 3 and 4 with OAuth: password and client-credentials grants, token expiry and refresh. */
public class OAuthSignInTest extends BackendTestCase {

    private AuthorizationAgent agent() throws Exception {
        return MobileBackendManager.getManager().getMobileBackend(context, "OAuthBackend").getAuthorization();
    }

    @Test
    public void signsInWithPasswordAndClientCredentialsGrants() throws Exception {
        AuthorizationAgent agent = agent();
        Outcome.of(o -> agent.authenticate(context, USER, PASSWORD, o)).succeeded();
        String userToken = agent.getAccessToken();
        // The token keeps its "Bearer " scheme, so the same string can go straight into the
        // Authorization header.
        assertTrue(userToken.startsWith("Bearer "));
        assertEquals(userToken, agent.getHTTPHeaders().get("Authorization"));
        assertEquals("Alice", agent.getCurrentUser().getFirstName());

        Outcome.of(o -> agent.authenticateAnonymous(context, o)).succeeded();
        assertTrue(agent.isAuthorized());
        assertTrue(agent.getAccessToken().startsWith("Bearer "));
        // The anonymous grant replaces the user token with a different one.
        assertNotEquals(userToken, agent.getAccessToken());
    }

    @Test
    public void refusesAWrongPasswordOrEndpoint() throws Exception {
        AuthorizationAgent agent = agent();
        assertNull(agent.getAccessToken());
        assertTrue(agent.getHTTPHeaders().isEmpty());
        assertNotNull(Outcome.of(o -> agent.authenticate(context, USER, "wrong", o)).await().error);
        assertFalse(agent.isAuthorized());

        // The override map replaces oAuthTokenEndPoint for this backend, so both grant types below
        // are expected to fail.
        AuthorizationAgent misconfigured = MobileBackendManager.getManager().getMobileBackend(context, "OAuthBackend",
                Collections.singletonMap("oAuthTokenEndPoint", "file:///token")).getAuthorization();
        assertNotNull(Outcome.of(o -> misconfigured.authenticate(context, USER, PASSWORD, o)).await().error);
        assertNotNull(Outcome.of(o -> misconfigured.authenticateAnonymous(context, o)).await().error);
    }

    @Test
    public void logsOutOnlyWhatIsSignedIn() throws Exception {
        AuthorizationAgent agent = agent();
        // With nobody signed in, logout reports an error.
        assertNotNull(Outcome.of(agent::logout).await().error);
        // The sign-in is started but not awaited, so the next logout can come before it completes
        // and is still expected to fail.
        Outcome signIn = Outcome.of(o -> agent.authenticate(context, USER, PASSWORD, o));
        assertNotNull(Outcome.of(agent::logout).await().error);
        signIn.succeeded();
        Outcome.of(agent::logout).succeeded();
        // A second logout in a row fails, so logout only succeeds once per session.
        assertNotNull(Outcome.of(agent::logout).await().error);

        Outcome.of(o -> agent.authenticateAnonymous(context, o)).succeeded();
        Outcome.of(agent::logout).succeeded();
        // After an anonymous session is logged out, refreshToken throws IllegalArgumentException
        // at once instead of reporting through the Outcome.
        try {
            agent.refreshToken(new Outcome());
            fail("refreshed after logout");
        } catch (IllegalArgumentException expected) {
            assertEquals("OAuth Request is null", expected.getMessage());
        }
    }

    @Test
    public void renewsAnExpiredTokenOnlyWhenAsked() throws Exception {
        // Tokens last 3 seconds here, and the 3100 ms sleep below passes that by 100 ms.
        server.setTokenLifetimeSeconds(3);
        AuthorizationAgent agent = agent();
        Outcome.of(o -> agent.authenticate(context, USER, PASSWORD, o)).succeeded();
        String first = agent.getAccessToken();
        assertTrue(agent.validateToken(false));

        Thread.sleep(3100);
        // validateToken(false) only checks the token. validateToken(true) renews an expired one,
        // as the changed access token on the next line shows.
        assertFalse(agent.validateToken(false));
        assertTrue(agent.validateToken(true));
        assertNotEquals(first, agent.getAccessToken());
        // Both refresh forms report valid on the renewed session.
        assertTrue(Outcome.of(agent::refreshToken).succeeded().valid);
        assertTrue(Outcome.of(agent::refreshTokenAsync).succeeded().valid);

        String last = agent.getAccessToken();
        Outcome.of(o -> agent.logout(context, o)).succeeded();
        assertFalse(agent.isAuthorized());
        assertFalse(agent.validateToken(false));
        // After logout the token and the header differ from the last ones, whatever they became.
        assertNotEquals(last, agent.getAccessToken());
        assertNotEquals(last, agent.getHTTPHeaders().get("Authorization"));
    }
}
