package oracle.cloud.mobile.appconfig;

import oracle.cloud.mobile.utils.McsError;

/**
 * Callers override onResult; error and appConfig are passed together, so check error before using
 * appConfig.
 */
public abstract class AppConfigCallback {
	
	/**
	 * Receives the result of an app config request.
	 */
	public void onResult(McsError error, AppConfig appConfig) {}
}
