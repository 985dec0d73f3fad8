/*
 * Wraps a base configuration and exposes its URL as the base URL for diagnostics.
 */
package oracle.cloud.mobile.diagnostics;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.IConfig;

public class DiagnosticsConfig implements IConfig {
    private BaseConfig baseConfig;

    public DiagnosticsConfig(BaseConfig baseConfig) {
        this.baseConfig = baseConfig;
    }

    public BaseConfig getBaseConfig() {
        return baseConfig;
    }

    public String getBaseUrl() {
        return baseConfig.getUrl();
    }

}
