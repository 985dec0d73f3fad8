/*
 * Tests the app config in two forms: loaded from the backend after a sign-in, and built directly
 * from JSON. It covers the typed getters with their defaults and a load that fails.
 */
package oracle.cloud.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import oracle.cloud.mobile.appconfig.AppConfig;
import oracle.cloud.mobile.authorization.AuthorizationAgent;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.mobilebackend.MobileBackendManager;

import org.json.JSONObject;
import org.junit.Test;

/** Job 7: the app's remote configuration, and AppConfig's reading of it. */
public class AppConfigTest extends BackendTestCase {

    @Test
    public void loadsTheRemoteConfiguration() throws Exception {
        MobileBackend backend = MobileBackendManager.getManager().getDefaultMobileBackend(context);
        AuthorizationAgent agent = backend.getAuthorization();
        // The load below relies on this prior sign-in; the last test skips it and sees the load
        // fail.
        Outcome.of(o -> agent.authenticate(context, USER, PASSWORD, o)).succeeded();

        // The method reference works because Outcome is itself an AppConfigCallback.
        Outcome loaded = Outcome.of(backend::loadAppConfig).succeeded();
        AppConfig config = backend.getAppConfig();
        assertEquals(loaded.appConfig, config);
        assertEquals("Hello from the backend", config.getString("welcomeText", null));
        assertEquals(Integer.valueOf(25), config.getInt("maxItems", 0));
        assertEquals(0.15, config.getDouble("discount", 0.0), 1e-9);
        assertTrue(config.getBoolean("featureEnabled", false));
        assertEquals("fallback", config.getString("missing", "fallback"));
    }

    @Test
    public void numbersTakeTheNarrowestType() throws Exception {
        // 42 fits an int and stays an Integer, 5000000000 exceeds Integer.MAX_VALUE of 2147483647
        // and becomes a Long, and 1.5 becomes a Double. The string and the absent key both fall
        // back to the default 7.0.
        AppConfig config = new AppConfig(new JSONObject("{\"small\": 42, \"big\": 5000000000, \"ratio\": 1.5, \"text\": \"many\"}"));
        assertEquals(Integer.valueOf(42), config.getNumber("small", 0.0));
        assertEquals(Long.valueOf(5000000000L), config.getNumber("big", 0.0));
        assertEquals(Double.valueOf(1.5), config.getNumber("ratio", 0.0));
        assertEquals(Double.valueOf(7.0), config.getNumber("text", 7.0));
        assertEquals(Double.valueOf(7.0), config.getNumber("absent", 7.0));
    }

    @Test
    public void reportsAFailedLoadWithAnEmptyConfig() throws Exception {
        MobileBackend backend = MobileBackendManager.getManager().getDefaultMobileBackend(context);
        Outcome loaded = Outcome.of(backend::loadAppConfig).await();
        // Without a sign-in the load fails, yet the callback still gets a config, one with no
        // welcomeText key.
        assertTrue(loaded.failure != null);
        assertNull(loaded.appConfig.getString("welcomeText", null));
    }
}
