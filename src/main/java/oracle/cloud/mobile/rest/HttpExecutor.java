/*
 * Runs one Apache HttpClient request and records its outcome, either on the caller's thread
 * through executeRequest or on its own thread through start(), which then reports to a callback.
 * RestClient builds the HttpUriRequest, chooses the constructor with timeouts, and, for
 * asynchronous use, sets one callback plus the matching RestClientCallBackType before starting.
 * executeRequest fills restResponse and customHttpResponse and leaves any failure in exception.
 * run() then reads those fields and passes them to the one callback picked by callBackType. An
 * instance holds the state of a single request, so it is meant to run once.
 */
package oracle.cloud.mobile.rest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import oracle.cloud.mobile.customcode.CustomCodeRequestStatus;
import oracle.cloud.mobile.customcode.CustomHttpResponse;
import oracle.cloud.mobile.customcode.GenericCustomCodeClientCallBack;
import oracle.cloud.mobile.customcode.SimpleCustomCodeClientCallBack;
import oracle.cloud.mobile.logger.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
  A generic Http Executor class, which performs a http get/post/put/delete etc operations. 
  The operation is either performed asynchronously or synchronous depeding on the async flag 
  set on the RestRequest.   
*/
class HttpExecutor extends Thread {

    private static final String TAG = "RestClient: HttpExecutor ";
    /**
     * Timeouts are given in seconds and converted to milliseconds in executeRequest; zero or a
     * negative value leaves the library default in place.
     */
    private int connectionTimeout;
    private int socketTimeout;
    private HttpUriRequest httpRequest;    
    /**
     * Created up front so getRestResponse returns an object even when the request failed before
     * any response arrived.
     */
    private RestResponse restResponse = new RestResponse();
    private RestClientCallback callback;
    private SimpleCustomCodeClientCallBack simpleCustomCodeClientCallBack;
    private GenericCustomCodeClientCallBack genericCustomCodeClientCallBack;
    /**
     * Status and headers kept here only for the GENERIC_CUSTOM_CODE callback, which receives them
     * alongside the parsed JSON.
     */
    private CustomHttpResponse customHttpResponse = new CustomHttpResponse();
    /**
     * Chooses which of the three callback fields run() reports to; a synchronous executeRequest
     * call does not read it.
     */
    private RestClientCallBackType callBackType;

    /**
     * Null after executeRequest means the transport worked, a body was present and the status was
     * 2xx; any other outcome leaves an exception here.
     */
    private Exception exception;

    /**
     * A null request is rejected at construction so executeRequest never has to check for it.
     */
    public HttpExecutor(HttpUriRequest httpRequest) {
        if (null == httpRequest) {
            throw new IllegalArgumentException(" Http Request cannot be null ");
        }
        this.httpRequest = httpRequest;
    }
    
    /**
     * Sets connection timeout and socket timeout
     * @param httpRequest
     * @param connectionTimeout
     * @param socketTimeout
     */
    public HttpExecutor(HttpUriRequest httpRequest, int connectionTimeout, int socketTimeout){
        // Delegates first so the null check also applies to timed executors.
        this (httpRequest);
        this.connectionTimeout = connectionTimeout;
        this.socketTimeout = socketTimeout;
    }

    public void setCallback(RestClientCallback callback) {
        this.callback = callback;
    }
    public void setCallback(SimpleCustomCodeClientCallBack simpleCustomCodeClientCallBack) {
        this.simpleCustomCodeClientCallBack = simpleCustomCodeClientCallBack;
    }
    public void setCallback(GenericCustomCodeClientCallBack genericCustomCodeClientCallBack) {
        this.genericCustomCodeClientCallBack = genericCustomCodeClientCallBack;
    }

    public void setCallBackType(RestClientCallBackType callBackType) {
        this.callBackType = callBackType;
    }
    
    @Override
    public void run() {
        // Runs the request on this thread before dispatching, so each callback sees final response
        // and exception values.
        executeRequest(this.httpRequest);
        
        // Only the branch for the configured type fires; the other callback fields are ignored
        // even if set.
        switch (callBackType) {
        case REST:
            // A REST request with no callback still executes; its result is simply not delivered.
            if (null != callback) {
                callback.requestCompleted(restResponse, exception);
            } 
            break;
             
        case SIMPLE_CUSTOM_CODE:
            // The simple callback learns only success or failure; status, body and the exception
            // itself are dropped.
            if (null != exception) {
                simpleCustomCodeClientCallBack.requestCompleted(CustomCodeRequestStatus.FAILURE);
            } else {
                simpleCustomCodeClientCallBack.requestCompleted(CustomCodeRequestStatus.SUCCESS);
            }
            break;
            
            //Asynch GENERIC_CUSTOM_CODE Call
        case GENERIC_CUSTOM_CODE:
                // The status and headers in customHttpResponse are set whenever the transport
                // succeeded, so a 500 reply arrives with its status, headers and any JSON body as
                // well as the non-null exception.
                genericCustomCodeClientCallBack.requestCompleted(customHttpResponse,restResponse.getJsonResponse(), exception);
            
            break;
        }
        

    }

    /**
     * Sends the request synchronously and then classifies the outcome in stages: transport error,
     * missing body, read error, then status code.
     */
    void executeRequest(HttpUriRequest httpRequest) {
        HttpResponse httpResponse = null;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParameters = new BasicHttpParams();

        if (connectionTimeout > 0){
            // For example, a 30-second setting becomes 30000 ms.
            HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeout * 1000);
            httpClient.setParams(httpParameters);
        }

        if (socketTimeout > 0){
            // The same params object is reused, so setting it again keeps the connection timeout
            // already applied above.
            HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout * 1000);
            httpClient.setParams(httpParameters);
        }

        System.out.println("executeRequest: start..");
        try {
            // Only transport-level failures are caught here; an HTTP error status is not an
            // exception at this point.
            httpResponse = httpClient.execute(httpRequest);
        } catch (ClientProtocolException e) {
            exception = e;
        } catch (IOException e) {
            exception = e;
        }
        if (null == exception) {

            Logger.debug(TAG, "executeRequest: getting status code " + httpResponse.getStatusLine().getStatusCode()
                    + " on "+httpRequest.getURI().toString());
            // Status is recorded before the body is read, so it survives a later read failure.
            restResponse.setHttpStatus(httpResponse.getStatusLine().getStatusCode());
            customHttpResponse.setHttpStatus(httpResponse.getStatusLine().getStatusCode());
            customHttpResponse.setHeaders(httpResponse.getAllHeaders());

            HttpEntity responseEntity = httpResponse.getEntity();

            if (null != responseEntity) {
                try {
                    // Reads the whole body into memory; the same bytes are kept raw and as a
                    // String decoded with the platform default charset.
                    byte bytes[] = EntityUtils.toByteArray(responseEntity);
                    String response = new String (bytes);  
                    restResponse.setResponseString(response);
                    restResponse.setResponseBytes(bytes);

                    try {
                        // Only bodies that parse as a JSON object get a JSON response; arrays or
                        // plain text stay available as string and bytes, and the parse error is
                        // not reported.
                        restResponse.setJsonResponse(new JSONObject(response));
                    } catch (JSONException joe) {

                    }
                } catch (IOException ioe) {
                    Logger.error(TAG, "executeRequest: exception occurred");
                    exception = ioe;
                }
                // Runs after the body is stored, so a non-2xx reply still carries its body; for
                // example, a 404 with an error JSON keeps that JSON but sets exception, and this
                // replaces any read error.
                if (!((restResponse.getHttpStatus() >= 200) && (restResponse.getHttpStatus() < 300 ))) {
                    Logger.error(TAG, "executeRequest: Http status is not OK");
                    exception = new Exception("executeRequest: Http status is not OK");

                }
            } else {
                // With no entity the request counts as failed whatever the status code was.
                exception = new Exception("executeRequest: Http status is not OK");
                Logger.error(TAG, "executeRequest: responseEntity is null or not OK");
            }
        } else {
            Logger.error(TAG, "executeRequest: Exception occurred during the req processing, "+exception);
        }

        Logger.debug(TAG, "executeRequest: end..");
    }


    public RestClientCallback getCallback() {
        return callback;
    }
    
    public SimpleCustomCodeClientCallBack getCustomCodeCallback() {
        return simpleCustomCodeClientCallBack;
    }

    /**
     * Read by RestClient after a synchronous call to decide whether to put the error text into the
     * response string.
     */
    public Exception getException() {
        return exception;
    }

    public RestResponse getRestResponse() {
        return restResponse;
    }

    /**
     * Reads the stream line by line, ending every line with a newline, and always closes the
     * stream; read errors are printed and whatever was read so far is returned.
     */
    private String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
