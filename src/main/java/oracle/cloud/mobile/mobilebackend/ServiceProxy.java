package oracle.cloud.mobile.mobilebackend;

import oracle.cloud.mobile.config.IConfig;

/**
 * Base class to provide access to MobileBackend and configuration
 * in ServiceProxy subclasses.
 * 
 * Developers writing mobile backend service proxies need to ensure that 
 * all proxies extend this class
 * 
 */
public abstract class ServiceProxy {
    /**
     * Tag for log lines from proxy subclasses.
     */
    private static String TAG = ServiceProxy.class.getSimpleName();

    private MobileBackend mBackend;
    private IConfig mConfig;
    
    /**
     * Returns the MobileBackend object whose service proxy is being used
     * 
     * @return MobileBackend
     */
    public MobileBackend getMobileBackend() {
        return mBackend;
    }
    
    /**
     * Provides access to the service-specific configuration
     */
    protected IConfig getConfig() {
        return mConfig;
    }

    protected ServiceProxy() {
    }

    /**
     * Package-private and final so that only this package wires a proxy to its backend. The
     * backend is set before initConcreteConfig runs, so subclasses can call getMobileBackend from
     * inside it.
     */
    final void initConfig(MobileBackend mobileBackend) {
        this.mBackend = mobileBackend;

        this.mConfig = initConcreteConfig();
    }

    /**
     * Each ServiceProxy implementation needs to specify an implementation 
     * of IConfig. This is the only instance where an implementation to be 
     * used by a service proxy needs to be specified
     */
    protected abstract IConfig initConcreteConfig();
}
