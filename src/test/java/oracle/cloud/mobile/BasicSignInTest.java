/*
 * Exercises HTTP Basic sign-in against the default backend. It covers named and anonymous sign-in,
 * refused and unreachable sign-ins, and the headers sent while signed in and dropped at logout. It
 * also covers an offline sign-in that reuses a credential kept from an earlier online one.
 */
package oracle.cloud.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.util.Collections;

import oracle.cloud.mobile.authorization.AuthorizationAgent;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.mobilebackend.MobileBackendManager;

import org.junit.Test;

/** Jobs 2 and 4 with HTTP Basic: sign-in, anonymous sign-in, credentials as headers, logout. */
public class BasicSignInTest extends BackendTestCase {

    @Test
    public void signsInWithBasicAndAnonymously() throws Exception {
        AuthorizationAgent agent = MobileBackendManager.getManager().getDefaultMobileBackend(context).getAuthorization();
        Outcome.of(o -> agent.authenticate(context, USER, PASSWORD, o)).succeeded();
        assertTrue(agent.isAuthorized());
        assertEquals("Alice", agent.getCurrentUser().getFirstName());

        // An anonymous sign-in replaces the current user with the app's anonymous identity.
        Outcome.of(o -> agent.authenticateAnonymous(context, o)).succeeded();
        assertEquals("anonymous-app", agent.getCurrentUser().getUsername());
    }

    @Test
    public void refusesEmptyAndWrongPasswords() throws Exception {
        AuthorizationAgent agent = MobileBackendManager.getManager().getDefaultMobileBackend(context).getAuthorization();
        // An empty password and a wrong password each fail, and neither leaves the agent
        // authorized.
        assertNotNull(Outcome.of(o -> agent.authenticate(context, USER, "", o)).await().error);
        assertNotNull(Outcome.of(o -> agent.authenticate(context, USER, "wrong", o)).await().error);
        assertFalse(agent.isAuthorized());

        AuthorizationAgent misconfigured = MobileBackendManager.getManager()
                .getMobileBackend(context, "OfflineBackend", Collections.singletonMap("baseUrl", "127.0.0.1:1")).getAuthorization();
        assertNotNull(Outcome.of(o -> misconfigured.authenticate(context, USER, PASSWORD, o)).await().error);
    }

    @Test
    public void sendsCredentialsUntilLogout() throws Exception {
        MobileBackend backend = MobileBackendManager.getManager().getDefaultMobileBackend(context);
        AuthorizationAgent agent = backend.getAuthorization();
        Outcome.of(o -> agent.authenticate(context, USER, PASSWORD, o)).succeeded();

        // The expected header is Basic plus the Base64 of user:password in UTF-8; NO_WRAP keeps
        // the encoder from adding a line break.
        String basic = "Basic " + Base64.encodeToString((USER + ":" + PASSWORD).getBytes("UTF-8"), Base64.NO_WRAP);
        assertEquals(basic, agent.getAccessToken());
        assertEquals(backend.getConfig().getParser().getString("mobileBackendID"),
                agent.getHTTPHeaders().get("Oracle-Mobile-Backend-Id"));
        assertTrue(agent.validateToken(false));
        // With Basic, both refresh forms report valid without a new sign-in.
        assertTrue(Outcome.of(agent::refreshToken).succeeded().valid);
        assertTrue(Outcome.of(agent::refreshTokenAsync).succeeded().valid);

        Outcome.of(o -> agent.logout(context, o)).succeeded();
        assertFalse(agent.isAuthorized());
        // After logout the agent holds no token and validation fails.
        assertFalse(agent.validateToken(false));
        assertNull(agent.getAccessToken());
    }

    @Test
    public void signsInOfflineWithTheKeptCredential() throws Exception {
        AuthorizationAgent agent = MobileBackendManager.getManager().getMobileBackend(context, "OfflineBackend").getAuthorization();
        Outcome.of(o -> agent.authenticate(context, USER, PASSWORD, o)).succeeded();
        assertEquals("Alice", agent.getCurrentUser().getFirstName());

        // With the server down, the wrong password is still refused and the right one accepted, so
        // the check runs against what the online sign-in kept.
        server.stop();
        assertNotNull(Outcome.of(o -> agent.authenticate(context, USER, "wrong", o)).await().error);
        Outcome.of(o -> agent.authenticate(context, USER, PASSWORD, o)).succeeded();
        assertTrue(agent.isAuthorized());
        // Offline, the current user still carries the username.
        assertEquals(USER, agent.getCurrentUser().getUsername());
    }
}
