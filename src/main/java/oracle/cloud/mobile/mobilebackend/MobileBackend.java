/*
 * Represents one named mobile backend. Creating it loads configuration from two asset files, reads
 * carrier, component and device identity from the context, builds diagnostics, and picks an
 * authorization agent by the configured auth type. Proxy classes for optional modules are found
 * once per process by reflection. Each backend creates and caches one proxy per class on first
 * request, under a shared lock. Helpers copy auth and diagnostic headers into outgoing maps.
 * loadAppConfig fetches the app configuration asynchronously and hands it to a callback.
 */
package oracle.cloud.mobile.mobilebackend;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import oracle.cloud.mobile.appconfig.AppConfig;
import oracle.cloud.mobile.appconfig.AppConfigCallback;
import oracle.cloud.mobile.authorization.AuthType;
import oracle.cloud.mobile.authorization.AuthorizationAgent;
import oracle.cloud.mobile.authorization.BasicAuthorization;
import oracle.cloud.mobile.authorization.OAuthAuthorization;
import oracle.cloud.mobile.authorization.SSOAuthorization;
import oracle.cloud.mobile.authorization.TokenExchangeAuthorization;
import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.ConfigConstants;
import oracle.cloud.mobile.config.ConfigFileParser;
import oracle.cloud.mobile.diagnostics.Diagnostics;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.rest.RestClient;
import oracle.cloud.mobile.rest.RestClientCallback;
import oracle.cloud.mobile.rest.RestRequest;
import oracle.cloud.mobile.rest.RestResponse;
import oracle.cloud.mobile.utils.McsError;
import oracle.cloud.mobile.utils.ModuleList;

import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public final class MobileBackend {
    private static final String TAG = MobileBackend.class.getSimpleName();

    /**
     * Replaced on each successful initConfig; auth selection, URLs and timeouts all read it.
     */
    private BaseConfig mBaseConfig;
    /**
     * Held weakly, so getContext returns null once the application context is collected.
     */
    private WeakReference<Context> mCtx;
    private String mName;
    private Diagnostics mDiagnostics;
    private AuthorizationAgent mAuthorization;
    private AppConfig mAppConfig;

    private String mCarrierName;
    private String mComponentName;
    private String mDeviceID;

    // Service Proxy class
    private static HashMap<String, Class> mServiceProxyClasses = new HashMap<String, Class>();
    // Service Proxy objects
    private HashMap<String, ServiceProxy> mServiceProxies = new HashMap<String, ServiceProxy>();

    /**
     * Static, so one lock guards proxy lookup and creation across all backend instances.
     */
    private static final Object mLock = new Object();

    static {
        // Candidate proxy classes; any missing from the build is logged and skipped, so only
        // packaged modules become available.
        String[] clientNames = {
                "oracle.cloud.mobile.analytics.Analytics",
                "oracle.cloud.mobile.notifications.Notifications",
                "oracle.cloud.mobile.fcmnotifications.Notifications",
                "oracle.cloud.mobile.storage.Storage",
                "oracle.cloud.mobile.sync.Synchronization",
                "oracle.cloud.mobile.location.Location"};
        for (String clientName : clientNames) {
            try {
                Class clientClass = Class.forName(clientName);
                // Keyed by full name, so the two classes named Notifications are kept apart.
                mServiceProxyClasses.put(clientClass.getName(), clientClass);
            } catch (ClassNotFoundException e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Order matters: the context must be stored before initConfig reads assets, and identity must
     * be filled before Diagnostics and authorization are built. The auth type is matched ignoring
     * case against oauth, sso and the TOKENAUTH name; any other value, such as "basic", gets basic
     * authorization.
     */
    MobileBackend(Context ctx, String name) throws ServiceProxyException {
        // Only the application context is kept, so an activity passed in is not retained, though
        // populateFromContext still inspects it.
        this.mCtx = new WeakReference<Context>(ctx.getApplicationContext());

        this.mAppConfig = new AppConfig(new JSONObject());
        this.mName = name;
        initConfig(null);
        populateFromContext(ctx);
        mDiagnostics = new Diagnostics(this);
        if (mBaseConfig.getAuthType().equalsIgnoreCase("oauth")) {
            mAuthorization = new OAuthAuthorization(this);
        } else if (mBaseConfig.getAuthType().equalsIgnoreCase("sso")) {
            mAuthorization = new SSOAuthorization(this);
        } else if (mBaseConfig.getAuthType().equalsIgnoreCase(AuthType.TOKENAUTH.toString())) {
            mAuthorization = new TokenExchangeAuthorization(this);
        } else {
            mAuthorization = new BasicAuthorization(this);
        }
    }

    /**
     * Same steps as the two-argument constructor, with extra properties passed to the config
     * parser.
     */
    MobileBackend(Context ctx, String name, Map<String, String> properties)
            throws ServiceProxyException {
        this.mCtx = new WeakReference<Context>(ctx.getApplicationContext());
        this.mName = name;
        this.mAppConfig = new AppConfig(new JSONObject());
        initConfig(properties);
        populateFromContext(ctx);
        mDiagnostics = new Diagnostics(this);


        if (mBaseConfig.getAuthType().equalsIgnoreCase("oauth")) {
            mAuthorization = new OAuthAuthorization(this);
        } else if (mBaseConfig.getAuthType().equalsIgnoreCase("sso")) {
            mAuthorization = new SSOAuthorization(this);
        } else if (mBaseConfig.getAuthType().equalsIgnoreCase(AuthType.TOKENAUTH.toString())) {
            mAuthorization = new TokenExchangeAuthorization(this);
        } else {
            mAuthorization = new BasicAuthorization(this);
        }
    }

    /**
     * Rebuilds context, app config, configuration, identity, diagnostics and authorization in
     * place. The name and any cached service proxies are kept, and those proxies were initialised
     * before this call.
     */
    void updateMobileBackend(Context ctx, Map<String, String> properties)
            throws ServiceProxyException {
        this.mCtx = new WeakReference<Context>(ctx.getApplicationContext());
        this.mAppConfig = new AppConfig(new JSONObject());
        initConfig(properties);
        populateFromContext(ctx);
        mDiagnostics = new Diagnostics(this);

        if (mBaseConfig.getAuthType().equalsIgnoreCase("oauth")) {
            mAuthorization = new OAuthAuthorization(this);
        } else if (mBaseConfig.getAuthType().equalsIgnoreCase("sso")) {
            mAuthorization = new SSOAuthorization(this);
        } else if (mBaseConfig.getAuthType().equalsIgnoreCase(AuthType.TOKENAUTH.toString())) {
            mAuthorization = new TokenExchangeAuthorization(this);
        } else {
            mAuthorization = new BasicAuthorization(this);
        }
    }

    public String getName() {
        return this.mName;
    }

    public String getUrl() {
        return this.mBaseConfig.getUrl();
    }

    public HashMap<String, String> getProperties() {
        return this.mBaseConfig.getParser().getProperties();
    }

    public Context getContext() {
        return this.mCtx.get();
    }

    public BaseConfig getConfig() {
        return this.mBaseConfig;
    }

    public Diagnostics getDiagnostics() {
        return this.mDiagnostics;
    }

    /**
     * Looks proxies up by fully qualified class name. A miss creates one through the no-argument
     * constructor, initialises it with this backend and caches it. Null is returned for a null
     * type, for a class not discovered, or when creation or setup throws. Failures are not cached,
     * so the next call tries again.
     */
    public <T extends ServiceProxy> T getServiceProxy(Class<T> serviceProxyType) {
        if (serviceProxyType == null) {
            Logger.error(TAG, "null Service proxy object");
            return null;
        }
        String serviceProxyName = serviceProxyType.getName();
        synchronized (mLock) {
            // Reloads configuration from the assets alone, without properties, when none is
            // present.
            if (this.mBaseConfig == null) {
                try {
                    this.initConfig(null);
                } catch (ServiceProxyException e) {
                    Log.e(TAG, e.getMessage());
                    return null;
                }
            }

            // Proxies are matched by full class name.
            if (mServiceProxies.containsKey(serviceProxyName)) {
                return (T) mServiceProxies.get(serviceProxyName);
            } else if (mServiceProxyClasses.containsKey(serviceProxyName)) {
                try {
                    Logger.debug(TAG, "getServiceProxy() init stage " + serviceProxyName);
                    T serviceProxy = (T) mServiceProxyClasses.get(serviceProxyName).newInstance();
                    serviceProxy.initConfig(this);
                    // Cached only after initConfig succeeds, so a proxy whose setup failed is
                    // never handed out later.
                    mServiceProxies.put(serviceProxyName, serviceProxy);
                    return serviceProxy;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    return null;
                }
            } else {
                Log.e(TAG, "The service proxy " + serviceProxyName + " is not supported");
                return null;
            }
        }

    }

    /**
     * Feeds the internal config asset and then this backend's section of the external XML into one
     * parser. Each failure type is logged and rethrown as ServiceProxyException; a missing asset
     * lands in the IOException branch. On success the logging flags are set globally, so the
     * backend initialised last decides logging for the whole process.
     */
    private void initConfig(Map<String, String> properties) throws ServiceProxyException {
        Logger.debug(TAG, "Initializing configuration");
        ConfigFileParser parser = new ConfigFileParser(properties);
        InputStream file = null;
        try {
            file = mCtx.get().getAssets().open(ConfigConstants.INTERNAL_CONFIG);
            parser.parseInternalConfig(file);
            // The first stream is closed here, because finally closes only the second one.
            file.close();
            file = mCtx.get().getAssets().open(ConfigConstants.EXTERNAL_CONFIG);
            parser.parseXML(file, mName);
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, e.getMessage());
            throw new ServiceProxyException(e.getMessage());
        } catch (IOException e) {
            String msg = "Config initialization ERROR, config file does not exist";
            Logger.error(TAG, msg);
            throw new ServiceProxyException(msg);
        } catch (SAXException e) {
            String msg = "Config initialization ERROR. Please verify the configuration file.";
            Logger.error(TAG, msg);
            throw new ServiceProxyException(msg);
        } catch (ParserConfigurationException pce) {
            String msg = "Config initialization ERROR. Please verify the configuration file.";
            Logger.error(TAG, msg);
            throw new ServiceProxyException(msg);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (Exception e) {
                }
            }
        }
        // Reached only after both files parse; a failure leaves the previous mBaseConfig
        // untouched.
        mBaseConfig = new BaseConfig(parser);

        if (mBaseConfig.getLogEnabled()) {
            Logger.enableLog();
        } else {
            Logger.disableLog();
        }

        if (mBaseConfig.getHTTPLogEnabled()) {
            Logger.enableHTTPLog();
        } else {
            Logger.disableHTTPLog();
        }
    }

    public AuthorizationAgent getAuthorization() {
        return mAuthorization;
    }

    public void setAuthorization(AuthorizationAgent mAuthorization) {
        this.mAuthorization = mAuthorization;
    }

    /**
     * Records the type in the config, then replaces the current agent with a new one of that type,
     * so any state held by the previous agent is dropped.
     */
    public AuthorizationAgent getAuthorization(AuthType authType) {

        getConfig().setAuthType(authType.toString());
        switch (authType) {
            case BASIC_AUTH:
                this.mAuthorization = new BasicAuthorization(this);
                break;
            case OAUTH:
                this.mAuthorization = new OAuthAuthorization(this);
                break;
            case SSO:
                this.mAuthorization = new SSOAuthorization(this);
                break;
            case TOKENAUTH:
                this.mAuthorization = new TokenExchangeAuthorization(this);
                break;
            default:
                this.mAuthorization = null;
                break;
        }

        this.mAuthorization.setAuthType(authType);
        setAuthorization(this.mAuthorization);
        return this.mAuthorization;
    }

    /**
     * Reads identity from the context passed in, not the stored application context. The carrier
     * name becomes "Not Available" when the operator name is empty. The component name is the app
     * label for an Application, or otherwise the context's simple class name, such as
     * "MainActivity". The device ID is the secure Android ID.
     */
    private void populateFromContext(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mCarrierName = manager.getNetworkOperatorName();
        if (mCarrierName.isEmpty()) {
            mCarrierName = "Not Available";
        }

        if (context instanceof Application) {
            ApplicationInfo appInfo = context.getApplicationInfo();
            mComponentName = (String) context.getPackageManager().getApplicationLabel(appInfo);
        } else {
            mComponentName = context.getClass().getSimpleName();
        }
        mDeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Lets callers change the component name after construction, using the same rules as
     * populateFromContext.
     */
    public void updateComponentName(Context context) {
        if (context instanceof Application) {
            ApplicationInfo appInfo = context.getApplicationInfo();
            mComponentName = (String) context.getPackageManager().getApplicationLabel(appInfo);
        } else {
            mComponentName = context.getClass().getSimpleName();
        }
    }

    public String getDeviceID() {
        return mDeviceID;
    }

    public String getCarrierName() {
        return mCarrierName;
    }

    public String getComponentName() {
        return mComponentName;
    }

    public AppConfig getAppConfig() {
        return mAppConfig;
    }

    /**
     * Sends an asynchronous GET to the appconfig client endpoint with auth, module-tracking and
     * diagnostic headers and the configured timeouts. On completion the config is reset and
     * replaced by the parsed body only when no exception occurred. The callback receives the
     * resulting config, which is empty on error, together with an McsError wrapping the exception.
     */
    public void loadAppConfig(final AppConfigCallback callback) {
        // Cleared up front, so getAppConfig returns an empty config while the request is in
        // flight.
        mAppConfig = new AppConfig(new JSONObject());
        RestClient rest = new RestClient();
        HashMap<String, String> headers = new HashMap<>();
        populateAuthHeaders(headers);
        headers.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(AppConfig.class.getSimpleName()));
        populateDiagnosticHeaders(headers);
        RestRequest request = new RestRequest(this.getAppConfigUrl(), RestClient.HttpMethod.GET, headers, null,
                mBaseConfig.getConnectionTimeout(), mBaseConfig.getSocketTimeOut());
        request.setAsync(true, new RestClientCallback() {
            @Override
            public void requestCompleted(RestResponse response, Exception e) {
                if (Logger.isHTTTPLogEnabled()) {
                    Logger.info(TAG, response.getResponseString());
                    Logger.info(TAG, response.getHttpStatus() + "");
                }
                Logger.debug(TAG, "requestCompleted on RestRequest");
                mAppConfig = new AppConfig(new JSONObject());
                McsError error = null;
                if (e == null) {
                    // A body that is not valid JSON yields an empty config with no error.
                    mAppConfig = convertResponseToConfig(response);
                } else {
                    error = new McsError(e);
                }
                callback.onResult(error, mAppConfig);
            }
        });

        // Runs only with HTTP logging on; if reading the entity body fails, the stack trace is
        // printed and the request still executes.
        if (Logger.isHTTTPLogEnabled()) {
            Logger.info(TAG, request.getUri());
            Logger.info(TAG, request.getMethod().toString());
            Logger.info(TAG, request.getHeaderMap().toString());
            Logger.info(TAG, request.getParamsMap().toString());
            if (request.getEntity() != null) {
                try {
                    Logger.info(TAG, EntityUtils.toString(request.getEntity()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        rest.executeRequest(request);
    }

    private AppConfig convertResponseToConfig(RestResponse response) {
        try {
            return new AppConfig(new JSONObject(response.getResponseString()));
        } catch (JSONException e) {
            return new AppConfig(new JSONObject());
        }
    }

    /**
     * Overwrites headers of the same name. Each value lookup builds a fresh diagnostics map, so
     * the request time is taken at that lookup.
     */
    public void populateDiagnosticHeaders(HashMap<String, String> headerMap) {
        for (String header : getDiagnostics().getHTTPHeaders().keySet()) {
            headerMap.put(header, getDiagnostics().getHTTPHeaders().get(header));
        }
    }

    /**
     * Copies every header the current agent provides, overwriting entries of the same name.
     */
    public void populateAuthHeaders(HashMap<String, String> headerMap) {
        for (String header : getAuthorization().getHTTPHeaders().keySet()) {
            headerMap.put(header, getAuthorization().getHTTPHeaders().get(header));
        }
    }

    /**
     * Appends a fixed path to the base URL, so a trailing slash on the base produces a double
     * slash before the path.
     */
    private String getAppConfigUrl() {
        return mBaseConfig.getUrl() + "/mobile/platform/appconfig/client";
    }
}
