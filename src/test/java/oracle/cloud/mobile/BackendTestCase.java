/*
 * Gives each test a clean library and a running backend. Before each test the library's static
 * state is reset by reflection, a key store provider is installed, the config asset's default
 * section is parsed, and a server starts on the port its baseUrl names. Tests start asynchronous
 * calls through Outcome and wait with await, which keeps running the main looper so that results
 * posted there are delivered.
 */
package oracle.cloud.mobile;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import oracle.cloud.mobile.appconfig.AppConfig;
import oracle.cloud.mobile.appconfig.AppConfigCallback;
import oracle.cloud.mobile.authorization.AuthorizationCallback;
import oracle.cloud.mobile.authorization.RefreshTokenCallback;
import oracle.cloud.mobile.authorization.User;
import oracle.cloud.mobile.authorization.UserRegistrationCallback;
import oracle.cloud.mobile.config.ConfigFileParser;
import oracle.cloud.mobile.customcode.CustomHttpResponse;
import oracle.cloud.mobile.customcode.GenericCustomCodeClientCallBack;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.mobilebackend.MobileBackendManager;
import oracle.cloud.mobile.network.NetworkHelper;
import oracle.cloud.mobile.security.KeyStoreManager;
import oracle.cloud.mobile.utils.McsError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;
import stubs.keystore.AndroidKeyStoreProvider;

/**
 * Each test runs as a fresh app process against a fresh backend stand-in, started at the address
 * the test config's default backend names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {

    /**
     * The pair the sign-in tests expect the backend to accept.
     */
    protected static final String USER = "alice";
    protected static final String PASSWORD = "Wonder1and!";

    protected Application context;
    protected BackendServer server;
    protected String baseUrl;

    @Before
    public void startBackend() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Runs first, so no singleton state from an earlier test survives into this one.
        resetStatics();
        AndroidKeyStoreProvider.install();
        ConfigFileParser parser = new ConfigFileParser();
        try (InputStream config = context.getAssets().open("oracle_mobile_cloud_config.xml")) {
            parser.parseXML(config, "default");
        }
        baseUrl = parser.getString("baseUrl");
        // URI.getPort returns -1 when the URL has no explicit port, so the config's baseUrl needs
        // one.
        server = BackendServer.start(URI.create(baseUrl).getPort());
    }

    @After
    public void stopBackend() {
        // Null when startBackend failed before the server was started.
        if (server != null) {
            server.stop();
        }
    }

    /** The library keeps process-wide state in statics; a new test is a new process. */
    private static void resetStatics() throws Exception {
        setStatic(MobileBackendManager.class, "receiverRegistered", false);
        MobileBackendManager manager = MobileBackendManager.getManager();
        ((Map<?, ?>) field(MobileBackendManager.class, "mBackends").get(manager)).clear();
        field(MobileBackendManager.class, "defaultBackendName").set(manager, null);
        // NetworkHelper's statics get fixed starting values, so no result depends on the order the
        // tests run in.
        setStatic(NetworkHelper.class, "singletonInstance", null);
        setStatic(NetworkHelper.class, "hostConnected", true);
        setStatic(NetworkHelper.class, "hasChecked", true);
        setStatic(NetworkHelper.class, "baseURL", null);
        // Dropped so that no key store manager from an earlier test is reused.
        KeyStoreManager.keyStoreManager = null;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // The target is null because every field set this way is static.
        field(type, name).set(null, value);
    }

    /** Runs the main looper, where the library delivers most results, until the latch opens. */
    public static void await(CountDownLatch latch) {
        // Gives up after 30 seconds, checking the latch every 10 ms.
        long deadline = System.currentTimeMillis() + 30000;
        try {
            while (!latch.await(10, TimeUnit.MILLISECONDS)) {
                // Runs tasks posted to the main looper, so callbacks delivered there can fire
                // while this thread waits.
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > deadline) {
                    fail("No result within 30 seconds");
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // One more pass runs anything the callback posted just before counting down.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what any of the library's callbacks reports. */
    public static class Outcome extends AppConfigCallback implements AuthorizationCallback, UserRegistrationCallback,
            RefreshTokenCallback, GenericCustomCodeClientCallBack {
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile because callbacks may write from another thread while the test thread reads.
         */
        public volatile ServiceProxyException error;
        public volatile Exception failure;
        public volatile User user;
        public volatile boolean valid;
        public volatile JSONObject body;
        public volatile CustomHttpResponse response;
        public volatile AppConfig appConfig;

        /** Starts a call that reports to a new Outcome. */
        public static Outcome of(Consumer<Outcome> call) {
            Outcome outcome = new Outcome();
            call.accept(outcome);
            return outcome;
        }

        public Outcome await() {
            BackendTestCase.await(done);
            return this;
        }

        /** Awaits a result without error. */
        public Outcome succeeded() {
            await();
            // Checks both error, which the authorization and user callbacks set, and failure,
            // which the custom code and config callbacks set.
            assertTrue("failed: " + error + " " + failure, error == null && failure == null);
            return this;
        }

        @Override
        public void onCompletion(ServiceProxyException exception) {
            error = exception;
            done.countDown();
        }

        @Override
        public void onComplete(ServiceProxyException exception, User result) {
            error = exception;
            user = result;
            done.countDown();
        }

        @Override
        public void onComplete(boolean isConnected, ServiceProxyException exception) {
            valid = isConnected;
            error = exception;
            done.countDown();
        }

        @Override
        public void requestCompleted(CustomHttpResponse customResponse, JSONObject responseBody, Exception e) {
            response = customResponse;
            body = responseBody;
            failure = e;
            done.countDown();
        }

        @Override
        public void onResult(McsError mcsError, AppConfig config) {
            // A null McsError means success and is recorded as a null failure.
            failure = mcsError == null ? null : mcsError.getException();
            appConfig = config;
            done.countDown();
        }
    }
}
