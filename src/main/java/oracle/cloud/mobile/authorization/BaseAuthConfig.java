/*
 * Adds a username and a password slot to the parsed backend config, which callers set and read
 * during a sign-in. Both stay null until they are set.
 */
package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.ConfigFileParser;

/**
 * A backend config that also holds the credentials of the sign-in under way.
 */
public class BaseAuthConfig extends BaseConfig {

    /**
     * Held in plain fields that this class never copies or clears.
     */
    private String username;
    private String password;

    public BaseAuthConfig(ConfigFileParser parser) {
        super(parser);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
