package oracle.cloud.mobile.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;

import oracle.cloud.mobile.logger.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Receives the broadcast, whenever there is a change in the 
 * network state. If it is a baseurl check the reachability of
 * the baseURL.
 *
 */
public class NetworkHelper extends BroadcastReceiver {
    /**
     * Created lazily by getInstance with no locking.
     */
    static private NetworkHelper singletonInstance = null;
    private static final String LOG_TAG = "NetworkChangeReceiver";
    /**
     * Defaults to true, so the network is reported reachable until the first broadcast says
     * otherwise.
     */
    private boolean networkReachable = true;
    /**
     * Static flags shared between the receiver and HostConnection.onPostExecute; host checks
     * default to reachable until a broadcast arrives.
     */
    private static boolean hostConnected = true;
    private static boolean hasChecked = true;
    private static String baseURL = null;

    /**
     * Method to set the mobile backend url
     * @param url mobile backend url
     */
    public static void init(String url){
        // Ensures the singleton exists before the URL is stored; host checks only start once a URL
        // has been set.
        getInstance();
        baseURL = url;
    }
    
    /**
     * Factory method to get the instance of NetworkHelper class
     * @return NetworkHelper
     */
    public static NetworkHelper getInstance() {
        if(singletonInstance == null) {
            singletonInstance = new NetworkHelper();
        }
        return singletonInstance;
    }
    
    /**
     * Exposes the network reachability
     * @return boolean 
     */
    public boolean isNetworkReachable(){
        // Reads through singletonInstance, so callers must have obtained the instance first.
        return singletonInstance.networkReachable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(LOG_TAG, "Received notification about network status");
        // Both flags are cleared first so that isHostReachable reports false until the new check
        // completes.
        hasChecked = false;
        hostConnected = false;
        getInstance();
        checkNetwork(context,singletonInstance);
        //If this is a baseurl, check for the host URL reachability
        if ((baseURL != null) && singletonInstance.isNetworkReachable()){
            	// Runs only when the device has a network; otherwise hasChecked stays false and
            	// the host is reported unreachable.
            	new HostConnection(context,baseURL).execute();
        }
        
    }
    
    /**
     * Exposes the host url reachability through mobile backend
     * @return boolean true if the hosturl is reachable to the device
     */
    public boolean isHostReachable(){
    	//asyncTask has not yet completed
    	if(!hasChecked) {
            // Returns false while a check is pending, even if the host is reachable.
            return false;
        }
        return hostConnected;
    	
    }

    /**
     * Given the context finds the connectivity status. Sets the networkReachabilty 
     * flag
     * @param context Application context
     * @param singletonInstance 
     */
    private void checkNetwork(Context context, NetworkHelper singletonInstance){

        ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conn != null) {
            NetworkInfo activeNetwork = conn.getActiveNetworkInfo();
            // The network is treated as reachable only when it is both available and connected.
            if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected())
            {
                Logger.debug(LOG_TAG, "Now you are connected to Internet!");
                singletonInstance.networkReachable = true;
                return;
            }
        }
        Logger.debug(LOG_TAG, "You are not connected to Internet!");
        singletonInstance.networkReachable =  false;       
    }
    
    /**
     * Provides the reachability of the host 
     *
     */
    public class HostConnection extends AsyncTask<Void,Void,Boolean>{
    	private Context parent;
    	private String url;
    	public HostConnection(Context parent,String url){
    		this.parent = parent;
    		this.url = url;
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean connected){
    		super.onPostExecute(connected);
    		// onPostExecute runs on the main thread, so the flags are updated there rather than
    		// from the background worker.
    		hostConnected = connected;
    		hasChecked = true;
    		Logger.debug(LOG_TAG,"onPostExecute called:host reachability is "+connected);
    	}

		@Override
		protected Boolean doInBackground(Void... voids) {
			return checkHostConnection(url);
		}
    	
    }
    
    /**
     * Any HTTP response, whatever its status code, counts as reachable; only an IOException counts
     * as unreachable.
     */
    private static boolean checkHostConnection(String url){
        boolean connected;
        HttpGet req = new HttpGet(url);
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 3000;
        // Gives up after 3 s without a connection and after 5 s without data, so a check takes at
        // most about 8 s.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 5000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpResponse httpResponse;
        HttpClient httpClient =  new  DefaultHttpClient(httpParameters);
        if (Logger.isHTTTPLogEnabled()) {
            Logger.info(LOG_TAG, req.getURI().toString());
            Logger.info(LOG_TAG, req.getMethod().toString());
        }
        
        try {
            httpResponse =  httpClient.execute(req);
            HttpEntity e = httpResponse.getEntity();
            // Consumes the body so the connection is released. A response with no entity would
            // throw a NullPointerException here, which is not caught.
            e.consumeContent();
            Logger.debug(LOG_TAG,"checkHostConnection Connectivity status for host "+url+" is true with response code as "+httpResponse.getStatusLine().getStatusCode());
            connected = true;
        } catch (IOException e) {
            Logger.debug(LOG_TAG,"checkHostConnection Connectivity status for host "+ url +" is false");
            connected =  false;
        }
        return connected;
    }

}
