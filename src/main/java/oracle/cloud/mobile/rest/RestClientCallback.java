package oracle.cloud.mobile.rest;

/**
This is a callback interface required by an RestClient. 
*/
public interface RestClientCallback {
    /**
     * On failure response may be null and e is set; on HTTP errors both are present.
     */
    public void requestCompleted(RestResponse response, Exception e);

}
