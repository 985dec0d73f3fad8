package oracle.cloud.mobile.authorization;

/**
 * Enum represents the state of the backend service. This class is used by all the(Authorization service) services in common to
 * represent the states of the service. The state is set by the child of all these service class and need not be changed by any
 * client.
 * 
 * 
 */
public enum ServiceState {

    /** set up not yet done */
    PRE_SETUP,

    /**
     * Setting up is done
     */
    SETUP_DONE,

    /**
     * Authorization done
     */
    AUTH_DONE,

    /**
     * Valid token received from the authorization server
     */
    TOKEN_RECEIVED,

    /**
     * exception has occurred
     */
    EXCEPTION,

    /**
     * logout completed
     */
    LOGOUT_DONE,
}
