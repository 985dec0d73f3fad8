/*
 * Token exchange configuration that adds nothing to the basic auth configuration.
 */
package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.config.BaseConfig;

public class TokenExchangeConfig extends BasicAuthConfig {

    public TokenExchangeConfig(BaseConfig baseConfig) {
        super(baseConfig);
    }
}
