package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.exception.ServiceProxyException;

/**
 * Callback interface to get notified when refresh token is retrieved
 * 
 *
 */
public interface RefreshTokenCallback {

	/**
	 * Callback method
	 * @param isConnected
	 * @param exception
	 */
	public void onComplete(boolean isConnected, ServiceProxyException exception);
}
