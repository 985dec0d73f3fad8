/*
 * Calls custom APIs through the agent and reads back the echo the test backend returns. The echo
 * holds the method, the API path, the signed-in user and the body the backend received.
 */
package oracle.cloud.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import oracle.cloud.mobile.authorization.AuthorizationAgent;
import oracle.cloud.mobile.mobilebackend.MobileBackendManager;
import oracle.cloud.mobile.rest.RestClient;

import org.json.JSONObject;
import org.junit.Test;

/** Job 6: custom API calls, whose stand-in answers with what it received. */
public class CustomCodeTest extends BackendTestCase {

    @Test
    public void callsCustomApisWithTheSignedInUser() throws Exception {
        AuthorizationAgent agent = MobileBackendManager.getManager().getDefaultMobileBackend(context).getAuthorization();
        Outcome.of(o -> agent.authenticate(context, USER, PASSWORD, o)).succeeded();

        // A GET with a null body; the echo gives back the relative API path as passed.
        Outcome get = Outcome.of(o -> agent.invokeCustomCodeJSONRequest(o, null, "orders/list", RestClient.HttpMethod.GET)).succeeded();
        assertEquals(200, get.response.getHttpStatus());
        assertEquals("GET", get.body.getString("method"));
        assertEquals("orders/list", get.body.getString("api"));
        assertEquals(USER, get.body.getString("user"));

        // Non-ASCII text checks that the characters survive the trip out and back.
        JSONObject order = new JSONObject().put("item", "Zoë Ærø").put("count", 2);
        Outcome post = Outcome.of(o -> agent.invokeCustomCodeJSONRequest(o, order, "orders", RestClient.HttpMethod.POST)).succeeded();
        assertEquals("POST", post.body.getString("method"));
        assertEquals(2, post.body.getJSONObject("body").getInt("count"));
        assertEquals("Zoë Ærø", post.body.getJSONObject("body").getString("item"));
        // PUT sends the same body to an item path.
        Outcome put = Outcome.of(o -> agent.invokeCustomCodeJSONRequest(o, order, "orders/7", RestClient.HttpMethod.PUT)).succeeded();
        assertEquals("Zoë Ærø", put.body.getJSONObject("body").getString("item"));
    }

    @Test
    public void reportsARefusedCall() throws Exception {
        AuthorizationAgent agent = MobileBackendManager.getManager().getDefaultMobileBackend(context).getAuthorization();
        // Without a sign-in the call is refused: failure is set, and the response still carries
        // the 401 status.
        Outcome refused = Outcome.of(o -> agent.invokeCustomCodeJSONRequest(o, null, "orders", RestClient.HttpMethod.GET)).await();
        assertNotNull(refused.failure);
        assertEquals(401, refused.response.getHttpStatus());
    }
}
