/*
 * Stand-in for the identity package oracle.idm.mobile (client side of sign-in), which cannot be
 * had here: only what the library calls, doing the work over HTTP. Not part of the library jar.
 */
package oracle.idm.mobile.configuration;

import java.util.Map;

/** The settings a service was built with that callers may still change. */
public class OMMobileSecurityConfiguration {

    private final Map<String, String> customAuthHeaders;

    public OMMobileSecurityConfiguration(Map<String, String> customAuthHeaders) {
        this.customAuthHeaders = customAuthHeaders;
    }

    /** Headers sent with every request; entries with a null value are skipped. */
    public Map<String, String> getCustomAuthHeaders() {
        return customAuthHeaders;
    }

    public String getIdentityDomainHeaderName() {
        return "X-USER-IDENTITY-DOMAIN-NAME";
    }
}
