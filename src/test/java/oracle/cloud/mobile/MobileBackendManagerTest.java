/*
 * Checks how backends are built from the config file and cached by name, and how override maps
 * change a backend's values. It also checks how the authorization agent follows the configured
 * auth type or a type chosen at run time.
 */
package oracle.cloud.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Map;

import oracle.cloud.mobile.authorization.AuthType;
import oracle.cloud.mobile.authorization.AuthorizationAgent;
import oracle.cloud.mobile.authorization.BasicAuthorization;
import oracle.cloud.mobile.authorization.OAuthAuthorization;
import oracle.cloud.mobile.authorization.SSOAuthorization;
import oracle.cloud.mobile.authorization.TokenExchangeAuthorization;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.mobilebackend.MobileBackendManager;

import org.junit.Test;

/** Jobs 1 and 12: backends from the config file, and the agent picked for each. */
public class MobileBackendManagerTest extends BackendTestCase {

    private final MobileBackendManager manager = MobileBackendManager.getManager();

    @Test
    public void buildsBackendsFromTheConfigFile() throws Exception {
        MobileBackend basic = manager.getDefaultMobileBackend(context);
        assertEquals("BasicBackend", basic.getName());
        assertEquals(baseUrl, basic.getUrl());
        assertTrue(basic.getAuthorization() instanceof BasicAuthorization);
        // A second lookup by name returns the cached backend, not a new one.
        assertSame(basic, manager.getMobileBackend(context, "BasicBackend"));

        assertTrue(manager.getMobileBackend(context, "OAuthBackend").getAuthorization() instanceof OAuthAuthorization);
        assertTrue(manager.getMobileBackend(context, "SSOBackend").getAuthorization() instanceof SSOAuthorization);
        assertTrue(manager.getMobileBackend(context, "TokenBackend").getAuthorization() instanceof TokenExchangeAuthorization);

        String localUrl = baseUrl.replace("127.0.0.1", "localhost");
        Map<String, String> localhost = Collections.singletonMap("baseUrl", localUrl);
        // An override map replaces the baseUrl the config gives, and the next lines show it leaves
        // the agent type unchanged.
        assertEquals(localUrl, manager.getMobileBackend(context, "OAuthBackend", localhost).getUrl());
        assertEquals(localUrl, manager.getDefaultMobileBackend(context, localhost).getUrl());
        assertTrue(manager.getMobileBackend(context, "TokenBackend", localhost).getAuthorization() instanceof TokenExchangeAuthorization);

        MobileBackend added = manager.addMobileBackend(context, "OfflineBackend", Collections.singletonMap("appKey", "added"));
        assertEquals("added", added.getConfig().getAppKey());
        // Adding a name that is already held returns the existing backend and ignores the new
        // overrides, so the app key stays added.
        assertSame(added, manager.addMobileBackend(context, "OfflineBackend", Collections.singletonMap("appKey", "ignored")));
        assertEquals("added", added.getConfig().getAppKey());
    }

    @Test
    public void refusesAnUnknownBackendName() {
        try {
            manager.getMobileBackend(context, "NoSuchBackend");
            fail("an unknown backend was built");
        } catch (ServiceProxyException expected) {
            // An unknown name throws ServiceProxyException rather than returning null.
            assertTrue(expected.getMessage().contains("not found"));
        }
    }

    @Test
    public void switchesTheAgentAtRunTime() throws Exception {
        assertTrue(manager.getMobileBackend(context, "TokenBackend", Collections.singletonMap("appKey", "k"))
                .getAuthorization() instanceof TokenExchangeAuthorization);
        MobileBackend backend = manager.getDefaultMobileBackend(context);
        // Choosing a type at run time replaces the backend's agent and records the type in its
        // config as oauth.
        AuthorizationAgent oauth = backend.getAuthorization(AuthType.OAUTH);
        assertTrue(oauth instanceof OAuthAuthorization);
        assertSame(oauth, backend.getAuthorization());
        assertEquals("oauth", backend.getConfig().getAuthType());
        Outcome.of(o -> oauth.authenticate(context, USER, PASSWORD, o)).succeeded();
        // The OAuth agent's access token is a bearer token, unlike the Basic value.
        assertTrue(oauth.getAccessToken().startsWith("Bearer "));

        assertTrue(backend.getAuthorization(AuthType.TOKENAUTH) instanceof TokenExchangeAuthorization);
        // Switching back to Basic gives a Basic agent, which signs in anew and sends a Basic
        // header.
        AuthorizationAgent basic = backend.getAuthorization(AuthType.BASIC_AUTH);
        assertTrue(basic instanceof BasicAuthorization);
        Outcome.of(o -> basic.authenticate(context, USER, PASSWORD, o)).succeeded();
        assertTrue(basic.getAccessToken().startsWith("Basic "));
    }
}
