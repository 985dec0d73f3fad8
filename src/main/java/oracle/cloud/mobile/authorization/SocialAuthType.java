package oracle.cloud.mobile.authorization;

/**
 * Social Authentication Provider The integration suppports the following
 * providers: FACEBOOK
 * 
 * 
 */
public enum SocialAuthType {

    FACEBOOK("facebook");
    private final String name;

    private SocialAuthType(String s) {
        name = s;
    }

    public boolean equalsName(String otherName) {

        // The match ignores case, so "Facebook" equals FACEBOOK; null never matches.
        return (otherName == null) ? false : name.equalsIgnoreCase(otherName);
    }

    /**
     * Returns the lowercase provider name, not the constant name.
     */
    public String toString() {

        return name;
    }

}
