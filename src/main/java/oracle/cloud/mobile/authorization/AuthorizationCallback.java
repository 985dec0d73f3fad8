/*
 * Single-method callback for an authorization outcome, where a null exception means success.
 */
package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.exception.ServiceProxyException;

public interface AuthorizationCallback {
	public void onCompletion(ServiceProxyException exception);
	
}
