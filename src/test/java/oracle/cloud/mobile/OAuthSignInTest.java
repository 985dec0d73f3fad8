package oracle.cloud.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
        assertTrue(userToken.startsWith("Bearer "));
        assertEquals(userToken, agent.getHTTPHeaders().get("Authorization"));
        assertEquals("Alice", agent.getCurrentUser().getFirstName());

        Outcome.of(o -> agent.authenticateAnonymous(context, o)).succeeded();
        assertTrue(agent.isAuthorized());
        assertTrue(agent.getAccessToken().startsWith("Bearer "));
        assertNotEquals(userToken, agent.getAccessToken());
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        AuthorizationAgent agent = agent();
        assertNotNull(Outcome.of(o -> agent.authenticate(context, USER, "wrong", o)).await().error);
        assertFalse(agent.isAuthorized());
    }

    @Test
    public void renewsAnExpiredTokenOnlyWhenAsked() throws Exception {
        server.setTokenLifetimeSeconds(3);
        AuthorizationAgent agent = agent();
        Outcome.of(o -> agent.authenticate(context, USER, PASSWORD, o)).succeeded();
        String first = agent.getAccessToken();
        assertTrue(agent.validateToken(false));

        Thread.sleep(3100);
        assertFalse(agent.validateToken(false));
        assertTrue(agent.validateToken(true));
        assertNotEquals(first, agent.getAccessToken());
        assertTrue(Outcome.of(agent::refreshToken).succeeded().valid);
        assertTrue(Outcome.of(agent::refreshTokenAsync).succeeded().valid);

        String last = agent.getAccessToken();
        Outcome.of(o -> agent.logout(context, o)).succeeded();
        assertFalse(agent.isAuthorized());
        assertFalse(agent.validateToken(false));
        assertNotEquals(last, agent.getAccessToken());
        assertNotEquals(last, agent.getHTTPHeaders().get("Authorization"));
    }
}
