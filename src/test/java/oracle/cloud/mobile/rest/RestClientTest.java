/*
 * Calls the server's custom items API through RestClient and RestRequest, both blocking and with a
 * callback. It then uses HttpExecutor directly to see how it judges a response. signedIn builds
 * Basic credentials plus a backend id header. async registers a callback that stores the response
 * and counts down a latch, then runs the request and waits. The last test covers a 401 with a JSON
 * detail, a 204, an HTML page and a stopped server.
 */
package oracle.cloud.mobile.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import oracle.cloud.mobile.BackendTestCase;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.Test;

/** Job 10: RestClient and RestRequest on their own, and how HttpExecutor judges a response. */
public class RestClientTest extends BackendTestCase {

    private Map<String, String> signedIn() {
        Map<String, String> headers = new HashMap<String, String>();
        // Basic credentials are user:password in Base64 with NO_WRAP, because a header value must
        // stay on one line.
        headers.put("Authorization", "Basic " + Base64.encodeToString((USER + ":" + PASSWORD).getBytes(), Base64.NO_WRAP));
        // The backend id header is sent with every request, next to the credentials.
        headers.put("Oracle-Mobile-Backend-Id", "8c2a6e0f-2b7d-4f1a-9d61-3c1f2e4b5a70");
        return headers;
    }

    private RestResponse async(RestRequest request) {
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the lambda hand back its result, since captured locals must be
        // effectively final.
        RestResponse[] result = new RestResponse[1];
        request.setAsync(true, (RestClientCallback) (response, e) -> {
            result[0] = response;
            done.countDown();
        });
        new RestClient().executeRequest(request);
        await(done);
        // Read only after the latch has been counted down, which makes the callback's write
        // visible here.
        return result[0];
    }

    @Test
    public void runsRequestsSynchronouslyAndAsynchronously() throws Exception {
        String url = baseUrl + "/mobile/custom/items";
        RestResponse get = new RestClient().executeRequest(new RestRequest(url, RestClient.HttpMethod.GET, signedIn(), null));
        assertEquals(200, get.getHttpStatus());
        assertEquals("GET", new JSONObject(get.getResponseString()).getString("method"));

        // The server echoes the posted JSON under body, so the name read back shows the entity was
        // sent.
        RestRequest post = new RestRequest(url, RestClient.HttpMethod.POST, signedIn(), new StringEntity("{\"name\":\"pen\"}"), 10, 10);
        assertEquals("pen", async(post).getJsonResponse().getJSONObject("body").getString("name"));
        RestRequest put = new RestRequest(url + "/3", RestClient.HttpMethod.PUT, signedIn(), new StringEntity("{\"name\":\"ink\"}"), 10, 10);
        // api reflects the path after /mobile/custom, here items/3.
        assertEquals("items/3", async(put).getJsonResponse().getString("api"));
        RestResponse delete = async(new RestRequest(url + "/3", RestClient.HttpMethod.DELETE, signedIn(), null));
        assertEquals("DELETE", delete.getJsonResponse().getString("method"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAnAsyncRequestWithoutCallback() {
        // Asking for async with a null callback fails in the constructor, before any request is
        // made.
        new RestRequest(baseUrl + "/mobile/custom/items", RestClient.HttpMethod.GET, null, null, true, (RestClientCallback) null);
    }

    private HttpExecutor execute(String path, Map<String, String> headers) {
        HttpGet get = new HttpGet(baseUrl + path);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            get.addHeader(header.getKey(), header.getValue());
        }
        // The executor is built with the request and run with it again. Its results are read
        // afterwards through getException and getRestResponse.
        HttpExecutor executor = new HttpExecutor(get);
        executor.executeRequest(get);
        return executor;
    }

    @Test
    public void judgesStatusAndBody() throws Exception {
        HttpExecutor refused = execute("/mobile/custom/items", new HashMap<String, String>());
        // A 401 sets an exception but still keeps the status and the JSON body.
        assertNotNull(refused.getException());
        assertEquals(401, refused.getRestResponse().getHttpStatus());
        assertTrue(refused.getRestResponse().getJsonResponse().has("detail"));

        HttpExecutor noContent = execute("/mobile/platform/users/logout", signedIn());
        assertEquals(204, noContent.getRestResponse().getHttpStatus());
        // A 204 with no body still counts as an exception, while the 200 HTML page below does not.
        assertNotNull(noContent.getException());

        HttpExecutor page = execute("/mobile/platform/sso/login?client_id=mobile-client&redirect_uri=app%3A%2F%2Fx", signedIn());
        assertNull(page.getException());
        assertTrue(page.getRestResponse().getResponseString().contains("<form"));
        // The HTML body is kept as a string but yields no JSON.
        assertNull(page.getRestResponse().getJsonResponse());

        server.stop();
        // With the server down, RestClient returns a response whose string names the exception
        // instead of throwing.
        RestResponse unreachable = new RestClient().executeRequest(
                new RestRequest(baseUrl + "/mobile/custom/items", RestClient.HttpMethod.GET, signedIn(), null));
        assertTrue(unreachable.getResponseString().contains("Exception"));
    }
}
