/*
 * Builds the value of the client SDK info header from the platform name, the core SDK version and
 * a module name. The module name is picked by matching a lowercased class name against keyword
 * keys. getKey supplies the header name, and getTrackHeaderValue supplies its value.
 */
package oracle.cloud.mobile.utils;

import java.util.HashMap;

import oracle.cloud.mobile.logger.Logger;

public class ModuleList {
    private static String CLIENT_SDK_INFO = "Oracle-Mobile-Client-SDK-Info";

    private static String BASE_VERSION =  Version.version;
    private static String OS_NAME = "Android";

    private static String TRACK_HEADER = "";
    //List of modules
    private static HashMap<String, String> modules = new HashMap<String, String>();

    static {
        modules.put("authorization", "Authorization");
        modules.put("analytics", "MCSAnalytics");
        modules.put("location", "Location");
        modules.put("notifications", "Notifications");
        modules.put("customcode", "Custom Code");
        modules.put("user", "UserManagement");
        modules.put("appconfig", "App Config");
        modules.put("storage", "Storage");
        modules.put("sync", "Sync");
    }

    public static String getKey() { return CLIENT_SDK_INFO; }

    public static String getTrackHeaderValue(String className) {
        TRACK_HEADER = OS_NAME + " " + BASE_VERSION + " [" + getModuleName(className) + "]";
        return TRACK_HEADER;
    }

    static String getModuleName(String className) {
        Logger.debug("ModuleList", className);
        // HashMap iteration order is unspecified, so a class name containing two keywords, such as
        // "user" and "sync", may map to either module.
        for (String module : modules.keySet()) {
            if (className.toLowerCase().contains(module)) {
                return modules.get(module);
            }
        }
        // Any class name matching no keyword is reported as Authorization.
        return "Authorization";
    }
}
