package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.config.BaseConfig;

/**
 * Subclass of BasicAuthConfig, providing configuration for {@link SocialAuthorization}.
 */
public class SocialConfig extends BasicAuthConfig{
    /**
     * App id read from the "facebookAppId" key
     */
    private final String appID;
    
    /**
     * Scopes read from the "scopes" key
     * 
     */
    private String scopes;
    
    /**
     * Default setting
     */
    private boolean loginWithReadPermission=true;
    
    /**
     * Default setting
     */
    private boolean loginWithPublishPermission=false;


    /**
     * Constructs Social Configuration to be used with Authorization modules
     *
     * @param config base configuration holding the settings
     */
    public SocialConfig(BaseConfig config) {
        super(config);
         // Both values are read once here; later changes to the base config do not reach this
         // object.
         appID = config.getParser().getString("facebookAppId");
         scopes = config.getParser().getString("scopes");
    }

    public String getAppID() {
        return appID;
    }

    public String getScopes() {
        return scopes;
    }

    /**
     * 
     * @return the scopes split on commas
     */
    public String[] getScopesArray() {
        // This throws if the "scopes" key was missing and scopes is null. Spaces after commas are
        // kept, so "a, b" gives "a" and " b".
        return scopes.split(",");
    }

    public void setScopes(String scopes) {
        this.scopes = scopes;
    }

    /**
     * @return the loginWithReadPermission
     */
    public boolean isLoginWithReadPermission() {
        return loginWithReadPermission;
    }

    /**
     * @param loginWithReadPermission the loginWithReadPermission to set
     */
    public void setLoginWithReadPermission(boolean loginWithReadPermission) {
        this.loginWithReadPermission = loginWithReadPermission;
        // Read and publish permission always exclude each other; setting one always sets the other
        // to its opposite.
        this.loginWithPublishPermission=!loginWithReadPermission;
    }

    /**
     * @return the loginWithPublishPermission
     */
    public boolean isLoginWithPublishPermission() {
        return loginWithPublishPermission;
    }

    /**
     * @param loginWithPublishPermission the loginWithPublishPermission to set
     */
    public void setLoginWithPublishPermission(boolean loginWithPublishPermission) {
        this.loginWithPublishPermission = loginWithPublishPermission;
        // Mirrors setLoginWithReadPermission, so whichever setter ran last decides both flags.
        this.loginWithReadPermission=!loginWithPublishPermission;
    }
}
