package oracle.cloud.mobile.rest;

import org.json.JSONObject;

/**
 * The outcome of a RestRequest: the HTTP status, the body as text and as bytes, and the body
 * parsed as a JSON object when it is one.
 */
public class RestResponse {
    /**
     * Every field is zero or null until it is set.
     */
    private int httpStatus;
    private String responseString;
    private byte[] responseBytes;
    /**
     * This stays null when the body is not a JSON object, even if the text and bytes are set.
     */
    private JSONObject jsonResponse;

    /**
     * This is the HTTP status as set, and 0 if it was never set.
     */
    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public String getResponseString() {
        return responseString;
    }

    public void setResponseString(String responseString) {
        this.responseString = responseString;
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    public void setResponseBytes(byte[] responseBytes) {
        this.responseBytes = responseBytes;
    }

    /**
     * @return the body as a JSON object, or null when the body was not one
     */
    public JSONObject getJsonResponse() {
        return jsonResponse;
    }

    public void setJsonResponse(JSONObject jsonResponse) {
        this.jsonResponse = jsonResponse;
    }
}
