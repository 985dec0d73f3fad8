package oracle.cloud.mobile.utils;

/**
 * Stores the version of core sdk
 */
final class Version {
    /**
     * Version value of core sdk (authorization, etc.)
     */
    final static String version = "18.1.3.1";
}
