/*
 * Drives the network helper through connectivity broadcasts and checks its two reachability flags.
 * A private helper puts a Wi-Fi NetworkInfo into the shadowed ConnectivityManager, sends
 * CONNECTIVITY_ACTION and idles the main looper. The test then walks through three states:
 * offline, online with the server up, and online with the server stopped. The AsyncTask executor
 * is swapped before any broadcast is sent.
 */
package oracle.cloud.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import oracle.cloud.mobile.authorization.AuthorizationAgent;
import oracle.cloud.mobile.mobilebackend.MobileBackendManager;
import oracle.cloud.mobile.network.NetworkHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 11: network and host reachability, as connectivity broadcasts report them. */
public class NetworkHelperTest extends BackendTestCase {

    /**
     * The connected flag sets both DetailedState and State. Type TYPE_WIFI, subtype 0 and
     * isAvailable true stay fixed, so only the flag varies.
     */
    private void connectivityChanges(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper. Without idling, no receiver would have run
        // and the flags would still show the earlier state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void followsNetworkAndHostReachability() throws Exception {
        // the host check runs at once, so that its outcome is known after the broadcast
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AuthorizationAgent agent = MobileBackendManager.getManager().getDefaultMobileBackend(context).getAuthorization();
        NetworkHelper network = NetworkHelper.getInstance();

        connectivityChanges(false);
        assertFalse(network.isNetworkReachable());
        assertFalse(network.isHostReachable());
        // While offline, fetching the current user fails with the message "User is offline".
        assertEquals("User is offline", Outcome.of(agent::fetchCurrentUser).await().error.getMessage());

        connectivityChanges(true);
        assertTrue(network.isNetworkReachable());
        assertTrue(network.isHostReachable());

        // With the server stopped, the network stays reachable but the host does not, which
        // separates the two flags.
        server.stop();
        // The same connected state is broadcast again so that a host check runs with the server
        // gone.
        connectivityChanges(true);
        assertTrue(network.isNetworkReachable());
        assertFalse(network.isHostReachable());
    }
}
