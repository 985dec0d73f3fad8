/*
 * Turns a RestRequest into an Apache HttpUriRequest and runs it through HttpExecutor, either
 * blocking on the caller's thread or on a new thread with a callback. getUri copies headers and
 * builds the body or parameters for each method; a form-encoding failure there is reported through
 * the same channel the request would have used. Synchronous calls return the executor's
 * RestResponse with any error text placed in its response string. Asynchronous calls return at
 * once with an empty response string, and the outcome later arrives through the callback chosen by
 * the request's callBackType.
 */
package oracle.cloud.mobile.rest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import oracle.cloud.mobile.customcode.CustomCodeRequestStatus;
import oracle.cloud.mobile.logger.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;

/**
 * This is a simple rest client which supports GET, POST, DELETE, PUT operations
 * asynchronously as well as synchronously
 * 
 */
@SuppressWarnings("deprecation")
public class RestClient {
	/**
	 * Holds the executor created by the most recent executeRequest call.
	 */
	private HttpExecutor httpExecutor;
	private static final String TAG = "Rest-Client";

	/**
	 * Enumeration of HTTP methods
	 * 
	 */
	public enum HttpMethod {
		GET, PUT, POST, DELETE, PATCH
	}

	/**
	 * Executes Http GET/PUT/POST/DELETE requests. Supports asynchronous as well
	 * as synchronous execution
	 * 
	 * @param request
	 *            RestRequest - specifies the parameters of the request
	 * @return RestResponse - the parameter of the http response
	 */
	public RestResponse executeRequest(RestRequest request) {
		RestResponse response = new RestResponse();
        
		HttpUriRequest httpRequest = null;
		// Passed through unchanged; HttpExecutor treats them as seconds and ignores values of zero
		// or less.
		int connectionTimeout = request.getConnectionTimeout();
        int socketTimeout = request.getSocketTimeout();

		Logger.debug(TAG, "executeRequest() : Using URL: "+ request.getUri());

		try {
			// Only form-encoding the parameter map can throw here, when the request names an
			// encoding the platform does not support.
			httpRequest = getUri(request);
		} catch (UnsupportedEncodingException ues) {
			// The error goes where the caller expects results: to the matching callback when
			// asynchronous, into the returned response string when synchronous.
			if (request.isAsync) {
				switch (request.callBackType) {
				case REST:
					request.callback.requestCompleted(null, new HttpClientException (
							ues));
					break;
				case SIMPLE_CUSTOM_CODE:
					// The simple callback can only signal FAILURE, so the encoding exception
					// itself is not delivered.
					request.simpleCustomCodeClientCallBack.requestCompleted(CustomCodeRequestStatus.FAILURE);
					break;
				case GENERIC_CUSTOM_CODE:
					request.genericCustomCodeClientCallBack.requestCompleted(null,null, new HttpClientException (
							ues));
					break;
				}
				
			} else {
				response.setResponseString(ues.toString());
			}
			// No executor is created when building the request failed.
			return response;
		}

		httpExecutor = new HttpExecutor(httpRequest, connectionTimeout,
                socketTimeout );

		if (request.isAsync) {
			// The caller gets this placeholder immediately; the real result is delivered on the
			// executor thread.
			response.setResponseString("");
			// Both the callback and its type are copied because HttpExecutor.run() dispatches on
			// the type, not on which callback field is set.
			switch (request.callBackType) {
			case REST:
				httpExecutor.setCallback(request.callback);
				httpExecutor.setCallBackType(request.callBackType);
				break;
			case SIMPLE_CUSTOM_CODE:
				httpExecutor.setCallback(request.simpleCustomCodeClientCallBack);
				httpExecutor.setCallBackType(request.callBackType);
				break;
			case GENERIC_CUSTOM_CODE:
				httpExecutor.setCallback(request.genericCustomCodeClientCallBack);
				httpExecutor.setCallBackType(request.callBackType);
				break;
			}
			 
			// Runs executeRequest and the callback dispatch on a new thread.
			httpExecutor.start();
		} else {
			// Runs on the caller's thread and blocks until the response is read; no callback is
			// invoked.
			httpExecutor.executeRequest(httpRequest);
			// The executor's own RestResponse replaces the empty one created above.
			response = httpExecutor.getRestResponse();
			if (httpExecutor.getException() != null) {
				// An HTTP error status also lands here, replacing the body text in the response
				// string with the exception's text while the raw bytes stay set.
				response.setResponseString(httpExecutor.getException()
						.toString());
			}
		}

		return response;
	}

	/**
	 * Prepare a HttpUriRequest from the RestRequest. Setup GET/PUT/POST/DELETE
	 * etc based methods headers, url parameters or the body
	 * 
	 * @param request
	 *            RestRequest
	 * @return HttpUriRequest
	 * @throws UnsupportedEncodingException
	 */
	private HttpUriRequest getUri(RestRequest request)
			throws UnsupportedEncodingException {

		HttpUriRequest httpUriReq = null;
		
		// A throwaway client is created only to obtain a params object for GET and DELETE
		// parameters.
		HttpClient httpClient = new DefaultHttpClient();
	    HttpParams params =	httpClient.getParams();

		switch (request.getMethod()) {
		case POST:

			httpUriReq = new HttpPost(request.getUri());
			// Each header is added, not set, so a name already on the request gets a second value.
			for (String key : request.getHeaderMap().keySet()) {
				httpUriReq.addHeader(key, request.getHeaderMap().get(key));
			}

			// An explicit entity wins; the parameter map is used as a form body only when no
			// entity is given.
			if (request.getEntity() != null) {
				((HttpPost) httpUriReq).setEntity(request.getEntity());
			} else if (request.getParamsMap().size() != 0) {
				// Parameters become a URL-encoded form body; for example, a=1 and b set to "x y"
				// encode as a=1&b=x+y in the request's encoding type.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				for (String key : request.getParamsMap().keySet()) {
					nameValuePairs.add(new BasicNameValuePair(key, request
							.getParamsMap().get(key)));
				}

				((HttpPost) httpUriReq).setEntity(new UrlEncodedFormEntity(
						nameValuePairs, request.getEncodingType()));
			}

			break;
		case PUT:

			httpUriReq = new HttpPut(request.getUri());
			for (String key : request.getHeaderMap().keySet()) {
				httpUriReq.addHeader(key, request.getHeaderMap().get(key));
			}
			if (request.getEntity() != null) {
				((HttpPut) httpUriReq).setEntity(request.getEntity());
			} else if (request.getParamsMap().size() != 0) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				for (String key : request.getParamsMap().keySet()) {
					nameValuePairs.add(new BasicNameValuePair(key, request
							.getParamsMap().get(key)));
				}

				((HttpPut) httpUriReq).setEntity(new UrlEncodedFormEntity(
						nameValuePairs, request.getEncodingType()));
			}

			break;

		case DELETE:
			httpUriReq = new HttpDelete(request.getUri());
			for (String key : request.getHeaderMap().keySet()) {
				httpUriReq.addHeader(key, request.getHeaderMap().get(key));
			}

			// DELETE parameters are attached as HttpParams on the request rather than as a body or
			// query string, and only when the map is non-empty.
			if (request.getParamsMap().size() != 0) {
				for (String key : request.getParamsMap().keySet()) {
					
					params.setParameter(key,request.getParamsMap().get(key));
				}
				httpUriReq.setParams(params);
			}
			break;
		case GET:
			httpUriReq = new HttpGet(request.getUri());
			for (String key : request.getHeaderMap().keySet()) {
				httpUriReq.addHeader(key, request.getHeaderMap().get(key));
			}
			// Unlike DELETE, GET always attaches the params object, even when the map is empty.
			for (String key : request.getParamsMap().keySet()) {
				
				params.setParameter(key,request.getParamsMap().get(key));
			}
			httpUriReq.setParams(params);
			break;
		}

		return httpUriReq;
	}

}
