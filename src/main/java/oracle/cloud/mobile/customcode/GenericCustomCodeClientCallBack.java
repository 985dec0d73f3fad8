/*
 * Callback receiving the response, parsed JSON body and any error.
 */
package oracle.cloud.mobile.customcode;

import org.json.JSONObject;

public interface GenericCustomCodeClientCallBack {

    void requestCompleted(CustomHttpResponse response, JSONObject responseBody, Exception error);
}
