/*
 * Builds the diagnostic HTTP headers for one backend. The session value is the current process ID,
 * so it changes whenever the app process restarts. The device ID is whatever the owning backend
 * holds at the moment of the call. The request time is the current moment, formatted by DateUtil.
 */
package oracle.cloud.mobile.diagnostics;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.utils.DateUtil;

/**
 * Diagnostics
 * POJO for mobile backend diagnostics.
 *
 */
public final class Diagnostics {
    private static final String TAG = Diagnostics.class.getSimpleName();
    private static String mcsVendorId = UUID.randomUUID().toString();
    public static final String DIAGNOSTIC_SESSION_ID = "Oracle-Mobile-DIAGNOSTIC-SESSION-ID";
    public static final String DIAGNOSTIC_DEVICE_ID = "Oracle-Mobile-DEVICE-ID";
    public static final String DIAGNOSTIC_REQUEST_TIME = "Oracle-Mobile-CLIENT-REQUEST-TIME";

    private MobileBackend backend;

    public Diagnostics(MobileBackend backend) {
        this.backend = backend;
    }

    /**
     * Returns a new map on every call, so each call carries its own request time.
     */
    public Map<String, String> getHTTPHeaders() {
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put(DIAGNOSTIC_SESSION_ID, getSessionId());
        headerMap.put(DIAGNOSTIC_DEVICE_ID, backend.getDeviceID());
        headerMap.put(DIAGNOSTIC_REQUEST_TIME, getRequestTimestamp());
        return headerMap;
    }

    public String getRequestTimestamp() {
        return DateUtil.getISOTimeStamp(new Date());
    }

    public String getSessionId() {
        return String.valueOf(android.os.Process.myPid());
    }

}
