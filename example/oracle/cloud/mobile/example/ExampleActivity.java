/*
 * Signs in with credentials taken from the launching intent, then loads the app config. The two
 * asynchronous calls are chained, so the config load starts only after a successful sign-in. Every
 * outcome ends in show, which writes the single TextView from the UI thread: a missing backend, a
 * failed sign-in, or the greeting.
 */
package oracle.cloud.mobile.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import oracle.cloud.mobile.appconfig.AppConfig;
import oracle.cloud.mobile.appconfig.AppConfigCallback;
import oracle.cloud.mobile.authorization.AuthorizationAgent;
import oracle.cloud.mobile.authorization.AuthorizationCallback;
import oracle.cloud.mobile.authorization.User;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.mobilebackend.MobileBackendManager;
import oracle.cloud.mobile.utils.McsError;

/**
 * Example: signs in to the default backend of oracle_mobile_cloud_config.xml with HTTP Basic, then
 * shows the user's name and the app config's "welcomeText". The credentials come in the intent.
 */
public class ExampleActivity extends Activity {

    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PASSWORD = "password";

    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The TextView is the whole layout, and show replaces its text at each step.
        status = new TextView(this);
        status.setText("Signing in...");
        setContentView(status);
        try {
            // Can throw ServiceProxyException, which the catch below handles; in that case no
            // sign-in is tried.
            final MobileBackend backend = MobileBackendManager.getManager().getDefaultMobileBackend(this);
            final AuthorizationAgent agent = backend.getAuthorization();
            agent.authenticate(this, getIntent().getStringExtra(EXTRA_USERNAME), getIntent().getStringExtra(EXTRA_PASSWORD),
                    new AuthorizationCallback() {
                        @Override
                        public void onCompletion(ServiceProxyException exception) {
                            // On failure the config is never loaded, and the early return keeps
                            // getCurrentUser from being read with no signed-in user.
                            if (exception != null) {
                                show("Sign-in failed: " + exception.getMessage());
                                return;
                            }
                            final User user = agent.getCurrentUser();
                            backend.loadAppConfig(new AppConfigCallback() {
                                @Override
                                public void onResult(McsError error, AppConfig config) {
                                    // When the load fails, the config handed over holds no keys,
                                    // so the default text shows in place of the greeting.
                                    show("Signed in as " + user.getFirstName() + " " + user.getLastName() + "\n"
                                            + config.getString("welcomeText", "(no app config)"));
                                }
                            });
                        }
                    });
        } catch (ServiceProxyException e) {
            show("No backend: " + e.getMessage());
        }
    }

    private void show(final String text) {
        // Callbacks can arrive off the UI thread, and Android allows view changes only on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                status.setText(text);
            }
        });
    }
}
