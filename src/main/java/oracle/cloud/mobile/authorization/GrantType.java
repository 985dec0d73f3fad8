package oracle.cloud.mobile.authorization;

/**
 * This class defines the various grant types any OAuth2 authorization flow can follow.
 */
public enum GrantType {
    /**
     * This is the grant type used by applications running in a HTTP server to get authorization during a web authentication flow
     */
    AUTHERIZATION_CODE_GRANT,
    /**
     * This grant type is used by client side (end point) applications to get authorization from an implicit grant type where token will be issued directly to the client
     */
    IMPLICIT_GRANT,
    /**
     * This grant type is used by client side (end point) applications to get authorization from the resource owner
     */
    RESOURCE_OWNER_PASSWORD_CREDENTIALS_GRANT,
    /**
     * This grant type is used by applications to get authorization using the client's own credentials
     */
    CLIENT_CREDENTIALS_GRANT
}
