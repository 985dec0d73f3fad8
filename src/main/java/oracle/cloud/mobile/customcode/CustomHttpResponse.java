package oracle.cloud.mobile.customcode;

import org.apache.http.Header;

/**
 * Status and headers of a custom code response, handed to a GenericCustomCodeClientCallBack.
 */
public class CustomHttpResponse {
    /**
     * These are zero and null until the request that fills this response sets them.
     */
    private int httpStatus;
    private Header[] headers;

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public Header[] getHeaders() {
        return headers;
    }

    public void setHeaders(Header[] headers) {
        this.headers = headers;
    }
}
