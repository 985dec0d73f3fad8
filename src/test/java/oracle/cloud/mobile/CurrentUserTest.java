/*
 * Checks that the signed-in user can be fetched from the backend and updated, and that a later
 * fetch sees the change.
 */
package oracle.cloud.mobile;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.authorization.AuthorizationAgent;
import oracle.cloud.mobile.authorization.User;
import oracle.cloud.mobile.mobilebackend.MobileBackendManager;

import org.junit.Test;

/** Job 5: the signed-in user, fetched and updated. */
public class CurrentUserTest extends BackendTestCase {

    @Test
    public void fetchesAndUpdatesTheSignedInUser() throws Exception {
        AuthorizationAgent agent = MobileBackendManager.getManager().getDefaultMobileBackend(context).getAuthorization();
        Outcome.of(o -> agent.authenticate(context, USER, PASSWORD, o)).succeeded();

        // fetchCurrentUser reports through the onComplete form that carries a User, which fills
        // the user field.
        User fetched = Outcome.of(agent::fetchCurrentUser).succeeded().user;
        assertEquals(USER, fetched.getUsername());
        assertEquals("alice@example.com", fetched.getEmail());

        // The change mixes standard fields, a custom property and a non-ASCII name, so each kind
        // is checked for a round trip.
        Map<String, Object> change = new HashMap<String, Object>();
        change.put("email", "alice@wonderland.example");
        change.put("team", "red");
        change.put("firstName", "Dävé");
        User updated = Outcome.of(o -> agent.updateUser(o, change)).succeeded().user;
        assertEquals("alice@wonderland.example", updated.getEmail());
        assertEquals("red", updated.getProperties().get("team"));
        assertEquals("Dävé", updated.getFirstName());
        assertEquals("alice@wonderland.example", Outcome.of(agent::fetchCurrentUser).succeeded().user.getEmail());
        // Fields left out of the change, such as the last name, keep their values.
        assertEquals("Liddell", agent.getCurrentUser().getLastName());
    }

    /**
     * A null callback is refused with IllegalArgumentException, here before any sign-in.
     */
    @Test(expected = IllegalArgumentException.class)
    public void refusesAFetchWithNoCallback() throws Exception {
        MobileBackendManager.getManager().getDefaultMobileBackend(context).getAuthorization().fetchCurrentUser(null);
    }
}
