/*
 * Checked exception that RestClient uses to wrap request-building failures before handing them to
 * callbacks.
 */
package oracle.cloud.mobile.rest;

/**
 * Http Client specific Exception
*/
public class HttpClientException extends Exception {
	
	public HttpClientException () { };
	public HttpClientException ( Exception e)
	{ 
		super ( e );
	}
}
