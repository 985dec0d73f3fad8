package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.exception.ServiceProxyException;

/**
 * Receives the outcome of registering a user.
 */
public interface UserRegistrationCallback {


    /**
     * Callback method is invoked with exception incase of an error
     *
     * @param e exception
     * @param result the user
     *
     */
	void onComplete(ServiceProxyException e, User result);

}
