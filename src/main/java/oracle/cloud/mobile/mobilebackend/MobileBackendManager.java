package oracle.cloud.mobile.mobilebackend;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;

import oracle.cloud.mobile.config.ConfigConstants;
import oracle.cloud.mobile.config.ConfigFileParser;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.network.NetworkHelper;

/**
 * A singleton class used to create or provide a MobileBackend for a given
 * backend name. A backend name helps the runtime to decide which backend should
 * be used. Application Developer's should call getDefaultMobileBackend as it
 * returns "MobileBackend" for the default backend specified in the
 * configuration file.
 * 
 */
public final class MobileBackendManager {

    /**
     * Tag used for every log line written by this manager.
     */
    private static final String TAG = "MobileBackendManager";
    /**
     * Cache of backends keyed by name; repeated lookups with the same name return the same
     * instance rather than a new one.
     */
    private final Hashtable<String, MobileBackend> mBackends = new Hashtable<String, MobileBackend>();

    /**
     * The holder idiom creates the instance lazily on first use of getManager, with class
     * initialization guaranteeing a single instance.
     */
    private static class SingletonHolder { 
        private static final MobileBackendManager INSTANCE = new MobileBackendManager();
    }

    /**
     * Static and unsynchronized: the connectivity receiver is registered at most once per process
     * by the first context that reaches registerReceiver.
     */
    private static boolean receiverRegistered = false;
    /**
     * Read lazily from the config file on first default lookup and then reused; an empty value is
     * treated as unset and re-read.
     */
    private String defaultBackendName;
    
    private MobileBackendManager(){
    }

    /**
     * Returns an instance of MobileBackendManager
     * 
     * @return MobileBackendManager
     */
    public static MobileBackendManager getManager(){
        return SingletonHolder.INSTANCE;
    }

    /**
     * Creates a MobileBackend with the information specified in the
     * configuration file
     * 
     * @param context
     *            Android context
     * 
     * @return MobileBackend
     * 
     * @throws ServiceProxyException
     *             In case of any error during creation of the mobilebackend.
     * 
     */
    public MobileBackend getDefaultMobileBackend(Context context) throws ServiceProxyException {
        if (context == null) {
            throw new ServiceProxyException("Context is null.");
        }
        // Registration happens before the name checks, so even a failing call leaves the
        // connectivity receiver registered.
        registerReceiver(context);
        if(TextUtils.isEmpty(defaultBackendName)){
            defaultBackendName = getDefaultBackendName(context);
        }
        // getDefaultBackendName can return null when the config has no mbeName entry, and that
        // case is reported here.
        if (defaultBackendName == null) {
            throw new ServiceProxyException("Backend is null");
        }
        return getMobileBackend(context, defaultBackendName);
    }

    /**
     * Creates a MobileBackend for the default backend named in the
     * configuration file, using the given additional properties.
     * @param context
     *            Android context
     * @param properties
     *            A key-value map of property names and values.
     * 
     * @return MobileBackend
     * 
     * @throws ServiceProxyException
     * 
     */
    public MobileBackend getDefaultMobileBackend(Context context, Map<String, String> properties) throws ServiceProxyException {
        if (context == null) {
            throw new ServiceProxyException("Context is null.");
        }
        registerReceiver(context);
        if(TextUtils.isEmpty(defaultBackendName)){
            defaultBackendName = getDefaultBackendName(context);
        }
        if (defaultBackendName == null) {
            throw new ServiceProxyException("Backend is null");
        }
        return getMobileBackend(context, defaultBackendName, properties);
    }

    /**
     * Creates a MobileBackend for the given backend name
     * 
     * @param context
     *            Android context
     * @param mobileBackendName
     *            backend name
     *            
     * @return MobileBackend
     * 
     * @throws ServiceProxyException
     * 
     */
    public MobileBackend getMobileBackend(Context context, String mobileBackendName) throws ServiceProxyException {
        if (context == null) {
            throw new ServiceProxyException("Context is null.");
        }
        registerReceiver(context);
        if (mobileBackendName == null) {
            throw new ServiceProxyException("Backend is null");
        }

        Logger.debug(TAG, " getMobileBackend: " + mobileBackendName);

        // A missing entry means no backend with this name exists yet, so a new one is built and
        // cached.
        MobileBackend mobileBackend = mBackends.get(mobileBackendName);

        if (mobileBackend == null) {
            mobileBackend = new MobileBackend(context, mobileBackendName);
            mBackends.put(mobileBackendName, mobileBackend);
        } else {
            // Existing backends are kept, but the component name is refreshed from the caller's
            // context.
            mobileBackend.updateComponentName(context);
        }

        return mobileBackend;
    }


    /**
     * Creates a MobileBackend for the given backend name with additional
     * properties. If the backend already exists, it is updated with the
     * given properties.
     * @param context 
     *           Android context
     * @param mobileBackendName
     *           backend name       
     * @param properties
     *            A key-value map of property names and values.
     * @return MobileBackend
     * @throws ServiceProxyException
     * 
     */
    public MobileBackend getMobileBackend(Context context, String mobileBackendName, Map<String, String> properties) throws ServiceProxyException {
        if (context == null) {
            throw new ServiceProxyException("Context is null.");
        }
        registerReceiver(context);
        if (mobileBackendName == null) {
            throw new ServiceProxyException("Backend is null");
        }

        Logger.debug(TAG, " getMobileBackend: " + mobileBackendName);

        MobileBackend mobileBackend = mBackends.get(mobileBackendName);

        if (mobileBackend == null) {
            mobileBackend = new MobileBackend(context, mobileBackendName, properties);
            mBackends.put(mobileBackendName, mobileBackend);
        } else {
            // On a cache hit the given properties are applied to the existing backend before the
            // component name is refreshed.
            mobileBackend.updateMobileBackend(context, properties);
            mobileBackend.updateComponentName(context);
        }

        return mobileBackend;
    }



    private String getDefaultBackendName(Context context) throws ServiceProxyException{
        ConfigFileParser parser = new ConfigFileParser();
        InputStream configFileStream = null;
        try {
            // The config file must be an app asset with this exact name; a missing file surfaces
            // as an IOException.
            configFileStream = context.getAssets().open(ConfigConstants.EXTERNAL_CONFIG); 
            parser.parseXML(configFileStream, ConfigConstants.DEFAULT_BACKEND);           
        }catch (IOException ioe) {
            String errorMsg = "Config initialization ERROR, config file does not exist";
            Logger.error(TAG, errorMsg);
            throw new ServiceProxyException(errorMsg);
        }catch (Exception ex) {
            String errorMsg = "Config initialization ERROR. Please verify the configuration file.";
            Logger.error(TAG, errorMsg);
            throw new ServiceProxyException(errorMsg);
        }finally{ 
            // Close failures are ignored so they cannot hide the parse result or the exception
            // already being thrown.
            try{
                if(configFileStream!=null){
                    configFileStream.close();
                }
            }catch(Exception e){
            }
        }
        
        return parser.getString(ConfigConstants.BACKEND_NAME);

    }
    
    /**
     * Adds a MobileBackend with the given name and properties, unless one
     * with that name already exists.
     * 
     * @param context
     *            Android context
     * 
     * @param mobileBackendName
     *            MobileBackend name
     * 
     * @param properties
     *            A key-value map of property names and values.
     * 
     * @return MobileBackend
     * 
     * @throws ServiceProxyException
     *             In case of any error during creation of the mobilebackend.
     * 
     */
    public MobileBackend addMobileBackend(Context context, String mobileBackendName, Map<String, String> properties) throws ServiceProxyException {
        if (context == null) {
            throw new ServiceProxyException("Context is null.");
        }
        registerReceiver(context);
        if (mobileBackendName == null) {
            throw new ServiceProxyException("Backend is null");
        }

        Logger.debug(TAG, " Adding MobileBackend: " + mobileBackendName);

        // Unlike getMobileBackend, an existing backend is returned unchanged and the given
        // properties are ignored.
        if(!mBackends.containsKey(mobileBackendName)){
            MobileBackend mobileBackend = new MobileBackend(context, mobileBackendName, properties);
            mBackends.put(mobileBackendName, mobileBackend);
        }

        return mBackends.get(mobileBackendName);
    }


    /**
     * Registers the NetworkHelper singleton, once, as a receiver of
     * connectivity changes.
     */
    private void registerReceiver(Context context) {
        // The check and set are not atomic, so two threads arriving at the same time could both
        // register.
        if(!receiverRegistered){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(NetworkHelper.getInstance(), intentFilter);
            receiverRegistered = true;
            Logger.debug(TAG, "CONNECTIVITY_ACTION Receiver Registered.");
        }
    }


}
