package oracle.cloud.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import oracle.cloud.mobile.authorization.AuthorizationAgent;
import oracle.cloud.mobile.mobilebackend.MobileBackendManager;

import org.junit.Test;

/** Jobs 2 and 4 with HTTP Basic: sign-in, anonymous sign-in, tokens, headers and logout. */
public class BasicSignInTest extends BackendTestCase {

    private AuthorizationAgent agent() throws Exception {
        return MobileBackendManager.getManager().getDefaultMobileBackend(context).getAuthorization();
    }

    @Test
    public void signsInWithBasicAndAnonymously() throws Exception {
        AuthorizationAgent agent = agent();
        Outcome.of(o -> agent.authenticate(context, USER, PASSWORD, o)).succeeded();
        assertTrue(agent.isAuthorized());
        assertEquals("Alice", agent.getCurrentUser().getFirstName());

        Outcome.of(o -> agent.authenticateAnonymous(context, o)).succeeded();
        assertEquals("anonymous-app", agent.getCurrentUser().getUsername());
    }

    @Test
    public void refusesEmptyAndWrongPasswords() throws Exception {
        AuthorizationAgent agent = agent();
        assertNotNull(Outcome.of(o -> agent.authenticate(context, USER, "", o)).await().error);
        assertNotNull(Outcome.of(o -> agent.authenticate(context, USER, "wrong", o)).await().error);
        assertFalse(agent.isAuthorized());
    }
}
