package oracle.cloud.mobile.utils;

/**
 * Stub class to capture results of sdk apis
 */
public class McsResult {
    
}
