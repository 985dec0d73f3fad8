package oracle.cloud.mobile.rest;

import android.webkit.URLUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.cloud.mobile.customcode.GenericCustomCodeClientCallBack;
import oracle.cloud.mobile.customcode.SimpleCustomCodeClientCallBack;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * The RestRequest implementation is a Java Object which is used to represent
 * the details like headers , parameters , Uri and Request Type of the Actual
 * HTTP Request.Apps can build RestRequest Objects and hand it over to
 * RESTClient for execution.
 *
 */
public class RestRequest {

    /**
     * Validated in the two-argument constructor, which every other constructor chains through, so
     * a built request always holds a URI that URLUtil accepts.
     */
    private String uri;
    private RestClient.HttpMethod method;
    /**
     * Defensive target for caller maps: constructors and addHeaders copy entries in here instead
     * of keeping the caller's map, so later changes to the caller's map do not reach the request.
     */
    private Map<String, String> headerMap = new HashMap<String, String>();
    private Map<String, String> paramsMap = new HashMap<String, String>();
    boolean isAsync = false;
    /**
     * Set only when a callback-taking constructor or setAsync with true runs, and tells the client
     * which of the three callback fields to use. It stays null for requests built without a
     * callback.
     */
    RestClientCallBackType callBackType;
    RestClientCallback callback = null;
    SimpleCustomCodeClientCallBack simpleCustomCodeClientCallBack = null;
    GenericCustomCodeClientCallBack genericCustomCodeClientCallBack = null;
    /**
     * Defaults to UTF-8 until setEncodingType replaces it. A null passed to the setter is stored
     * as is.
     */
    private String encodingType = "UTF-8";
    private AbstractHttpEntity entity = null;
    /**
     * Zero until set. Zero and negative values are reported as -1 by the getter, so there is no
     * separate "unset" marker.
     */
    private int connectionTimeout;
    private int socketTimeout;

    /**
     * Constructor used to build a RestRequest Object with uri and method.
     * 
     * @param uri
     *            : URI of the HTTP Request
     * @param method
     *            : Method Type of the HTTP Request
     */
    public RestRequest(String uri, RestClient.HttpMethod method){
        // Every other constructor chains here, so the URI check below applies to all of them.
        super();

        // URI parameter is mandatory.
        if ((null == uri || false == URLUtil.isValidUrl(uri))) {
            // A null URI is rejected before URLUtil sees it. Method is not checked and may be
            // null.
            throw new IllegalArgumentException("URI Parameter is missing/invalid");
        }

        this.uri = uri;
        this.method = method;
    }

    /**
     * Constructor used to build a RestRequest Object with uri, method, headers
     * , entity , connectionTimeout and readTimeOut.
     * 
     * @param uri
     *            is the URI of the HTTP Request
     * @param method
     *            is the Method Type of the HTTP Request
     * @param headerMap
     *            contains all headers to be added to the HTTP Request
     * @param entity
     *            is the entity to be posted to the server. It is used in case
     *            of POST and PUT operations.
     * @param connectionTimeout
     *            is the connection Timeout used in the HTTP Request
     * @param socketTimeout
     *            is the read timeout used in the HTTP Request
     */
    public RestRequest(String uri, RestClient.HttpMethod method, Map<String, String> headerMap,
                       AbstractHttpEntity entity, int connectionTimeout, int socketTimeout) {
        this(uri, method);

        // A null header map is treated as "no headers" rather than an error. Entries are copied
        // one by one, so a key already present is overwritten by the incoming value.
        if (headerMap != null) {
            Iterator<String> headers = headerMap.keySet().iterator();

            while (headers.hasNext()) {
                String header = headers.next();
                this.headerMap.put(header, headerMap.get(header));
            }
        }

        // The entity is kept by reference and not copied. A null entity is allowed and leaves the
        // body empty.
        this.entity = entity;
        // Timeouts are stored raw. Values of zero or below only turn into -1 when read through the
        // getters.
        this.connectionTimeout = connectionTimeout;
        this.socketTimeout = socketTimeout;

    }

    /**
     * Constructor used to build a RestRequest Object with uri, method, headers
     * and parameters.
     *
     * @param uri
     *            : URI of the HTTP Request
     * @param method
     *            : Method Type of the HTTP Request
     * @param headerMap
     *            : Map which contains all headers to be added to HTTP Request
     * @param paramsMap
     *            : Map which contains all parameters to be uses in the HTTP
     *            Request. However Parameters are mainly relevant in case of
     *            POST and PUT Operations where the callers want to post these
     *            to the server as FormURLEncodedEntity.
     */
    public RestRequest(String uri, RestClient.HttpMethod method, Map<String, String> headerMap,
                       Map<String, String> paramsMap) {
        // This constructor sets no entity and no timeouts, so both getters return -1 unless the
        // setters are called later.
        this(uri, method);

        if (headerMap != null) {
            Iterator<String> headers = headerMap.keySet().iterator();

            while (headers.hasNext()) {
                String header = headers.next();
                this.headerMap.put(header, headerMap.get(header));
            }
        }

        // A null params map means "no params". Duplicate keys keep the last value copied.
        if (paramsMap != null) {
            Iterator<String> params = paramsMap.keySet().iterator();

            while (params.hasNext()) {
                String param = params.next();
                this.paramsMap.put(param, paramsMap.get(param));
            }

        }
    }

    /**
     * Constructor used to build a RestRequest Object with uri, method, headers
     * and parameters and the boolean for Asynch Call and RestClientCallback.
     *
     * @param uri
     *            : URI of the HTTP Request
     * @param method
     *            : Method Type of the HTTP Request
     * @param headerMap
     *            : Map which contains all headers to be added to HTTP Request
     * @param paramsMap
     *            : Map which contains all parameters to be uses in the HTTP
     *            Request. However Parameters are mainly relevant in case of
     *            POST and PUT Operations where the callers want to post these
     *            to the server as FormURLEncodedEntity.
     * @param isAsync
     *            : Specifies if the HTTP Request is an Asynchronous Operation
     *            or Synchronous. true indicates an asynchronous call whereas
     *            false indicates a Synchronous Call.
     * @param handler
     *            : RestClientCallback Instance which is used as a callBack in
     *            case the HTTP Request is an Asynchronous Call
     */
    public RestRequest(String uri, RestClient.HttpMethod method, Map<String, String> headerMap,
                       Map<String, String> paramsMap, boolean isAsync, RestClientCallback handler) {
        // The headers and params are copied first, so a bad URI fails with the URI message even
        // when the callback is also missing.
        this(uri, method, headerMap, paramsMap);

        // A synchronous request may pass a null handler. An async one must have a handler,
        // otherwise the client would have nothing to report the result to.
        if ((isAsync == true) && (null == handler)) {
            throw new IllegalArgumentException("Callback can not be null for an Async Request");
        }

        this.isAsync = isAsync;
        this.callback = handler;
        // The type is recorded as REST even when isAsync is false and the handler is null.
        this.callBackType = RestClientCallBackType.REST;
    }

    /**
     * Constructor used to build a RestRequest Object with uri, method, headers
     * and parameters and the boolean for Async Call and
     * SimpleCustomCodeClientCallBack.
     *
     * @param uri
     *            : URI of the HTTP Request
     * @param method
     *            : Method Type of the HTTP Request
     * @param headerMap
     *            : Map which contains all headers to be added to HTTP Request
     * @param paramsMap
     *            : Map which contains all parameters to be uses in the HTTP
     *            Request. However Parameters are mainly relevant in case of
     *            POST and PUT Operations where the callers want to post these
     *            to the server as FormURLEncodedEntity.
     * @param isAsync
     *            : Specifies if the HTTP Request is an Asynchronous Operation
     *            or Synchronous. true indicates an asynchronous call whereas
     *            false indicates a Synchronous Call.
     * @param handler
     *            : SimpleCustomCodeClientCallBack Instance which is used as a
     *            callBack in case the HTTP Request is an Asynchronous Call
     */
    public RestRequest(String uri, RestClient.HttpMethod method, Map<String, String> headerMap,
                       Map<String, String> paramsMap, boolean isAsync, SimpleCustomCodeClientCallBack handler) {
        this(uri, method, headerMap, paramsMap);

        if ((isAsync == true) && (null == handler)) {
            throw new IllegalArgumentException("Callback can not be null for an Async Request");
        }

        this.isAsync = isAsync;
        this.simpleCustomCodeClientCallBack = handler;
        // Marks the simple custom-code field as the one to use. The other two callback fields stay
        // null.
        this.callBackType = RestClientCallBackType.SIMPLE_CUSTOM_CODE;
    }

    /**
     * Constructor used to build a RestRequest Object with uri, method, headers
     * and parameters and the boolean for Async Call and
     * GenericCustomcodeClientCallBack.
     *
     * @param uri
     *            : URI of the HTTP Request
     * @param method
     *            : Method Type of the HTTP Request
     * @param headerMap
     *            : Map which contains all headers to be added to HTTP Request
     * @param paramsMap
     *            : Map which contains all parameters to be uses in the HTTP
     *            Request. However Parameters are mainly relevant in case of
     *            POST and PUT Operations where the callers want to post these
     *            to the server as FormURLEncodedEntity.
     * @param isAsync
     *            : Specifies if the HTTP Request is an Asynchronous Operation
     *            or Synchronous. true indicates an asynchronous call whereas
     *            false indicates a Synchronous Call.
     * @param handler
     *            : GenericCustomCodeClientCallBack Instance which is used as a
     *            callBack in case the HTTP Request is an Asynchronous Call
     */
    public RestRequest(String uri, RestClient.HttpMethod method, Map<String, String> headerMap,
                       Map<String, String> paramsMap, boolean isAsync, GenericCustomCodeClientCallBack handler) {
        this(uri, method, headerMap, paramsMap);

        if ((isAsync == true) && (null == handler)) {
            throw new IllegalArgumentException("Callback can not be null for an Async Request");
        }

        this.isAsync = isAsync;
        this.genericCustomCodeClientCallBack = handler;
        // Marks the generic custom-code field as the one to use. The other two callback fields
        // stay null.
        this.callBackType = RestClientCallBackType.GENERIC_CUSTOM_CODE;
    }

    /**
     * Method used to get the headers associated with the HTTP Request.
     *
     * @return A map of headers associated with HTTP Request
     */
    public Map<String, String> getHeaderMap() {
        // Returns the live internal map, not a copy, so callers can add or remove headers
        // directly.
        return headerMap;
    }

    /**
     * Method used to add a list of headers to the existing headers of the
     * RestRequest Object.
     *
     * @param headerMap
     *            : The Map containing list of headers which needs to be added
     *            to the RestRequest Object
     */
    public void addHeaders(Map<String, String> headerMap) {
        // Merges into the existing headers instead of replacing them. Keys already present take
        // the new value, and a null map is ignored.
        if (null != headerMap) {
            Iterator<String> headers = headerMap.keySet().iterator();

            while (headers.hasNext()) {
                String header = headers.next();
                this.headerMap.put(header, headerMap.get(header));
            }
        }
    }

    /**
     * Method used to get the parameters associated with the HTTP Request
     *
     * @return A map of parameters associated with HTTP Request
     */
    public Map<String, String> getParamsMap() {
        // Returns the live internal map. Changes made by the caller affect the request.
        return paramsMap;
    }

    /**
     * Method used to add an additional list of parameters to existing
     * parameters of the Http Request.
     *
     * @param paramsMap
     *            : The Map containing list of parameters which needs to be
     *            added to the RestRequest Object
     */
    public void addParams(Map<String, String> paramsMap) {
        // Merges into the existing params. Later values win for duplicate keys, and a null map is
        // ignored.
        if (null != paramsMap) {
            Iterator<String> params = paramsMap.keySet().iterator();

            while (params.hasNext()) {
                String param = params.next();
                this.paramsMap.put(param, paramsMap.get(param));
            }
        }
    }

    /**
     * Mehtod used to get connectionTimeout , a parameter associated with HTTP
     * connection.
     *
     * @return connectionTimeout associated with HTTP Connection
     */
    public int getConnectionTimeout() {
        // Any stored value of zero or below is normalised to -1. For example, a stored 0 reads
        // back as -1, while 5000 reads back as 5000.
        if (this.connectionTimeout > 0) {
            return (this.connectionTimeout);
        } else {
            return -1;
        }

    }

    /**
     * Method used to set connectionTimeout , a parameter associated with HTTP
     * connection.
     * 
     * @param timeout
     *            , a parameter which can be set by the caller to set the
     *            connection timeout for HTTP Connection
     */
    public void setConnectionTimeout(int timeout) {
        // Stored unchecked. Zero or negative values only become -1 when read.
        this.connectionTimeout = timeout;
    }

    /**
     * Mehtod used to get socketTimeout , a parameter associated with HTTP
     * Socket
     *
     * @return socketTimeout associated with HTTP Connection
     */
    public int getSocketTimeout() {
        // Same rule as the connection timeout: zero or negative reads back as -1.
        if (this.socketTimeout > 0) {
            return (this.socketTimeout);
        } else {
            return -1;
        }
    }

    /**
     * Method used to set socketTimeout , a parameter associated with HTTP
     * Socket.
     * 
     * @param socketTimeout
     *            , a parameter which can be set by the caller to set the
     *            connection timeout for HTTP Connection
     */
    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * Method used to set a boolean variable indicating whether the call needs
     * to be Asynchronous or Synchronous. In Case the call is asynchronous , a
     * RESTClientCallBack Instance needs to be provided as callBack.
     * 
     * @param isAsync
     *            : boolean value indicating if the call is an Asynchronous or a
     *            Synchronous call ,true indicates async , where as false
     *            indicates synchronous
     * @param handler
     *            : RestClientCallBack Instance to be provided as callBack in
     *            case of an Asynchronous Call.
     */
    public void setAsync(boolean isAsync, RestClientCallback handler) {
        // Turning async off clears only the REST callback. callBackType and the custom-code
        // callback fields are left as they were.
        if (isAsync == false) {
            this.isAsync = isAsync;
            this.callback = null;
        } else if ((isAsync == true) && (null == handler)) {
            throw new IllegalArgumentException("Callback can not be null for an Async Request");
        } else {
            // Fields change only after the null check passes, so a rejected call leaves the
            // previous async state intact.
            this.isAsync = isAsync;
            this.callback = handler;
            this.callBackType = RestClientCallBackType.REST;
        }
    }

    /**
     * Method used to set a boolean variable indicating whether the call needs
     * to be Asynchronous or Synchronous. In Case the call is asynchronous , a
     * SimpleCustomCodeClientCallBack Instance needs to be provided as callBack
     * 
     * @param isAsync
     *            : boolean value indicating if the call is an Asynchronous or a
     *            Synchronous call ,true indicates async , where as false
     *            indicates synchronous
     * @param simpleCustomCodeClientCallBack
     *            : SimpleCustomCodeClientCallBack Instance to be
     *            provided as callBack in case of an Asynchronous Call.
     */
    public void setAsync(boolean isAsync, SimpleCustomCodeClientCallBack simpleCustomCodeClientCallBack) {
        // Turning async off clears only the simple custom-code callback. callBackType keeps its
        // last value.
        if (isAsync == false) {
            this.isAsync = isAsync;
            this.simpleCustomCodeClientCallBack = null;
        } else if ((isAsync == true) && (null == simpleCustomCodeClientCallBack)) {
            throw new IllegalArgumentException("Callback can not be null for an Async Request");
        } else {
            this.isAsync = isAsync;
            this.simpleCustomCodeClientCallBack = simpleCustomCodeClientCallBack;
            this.callBackType = RestClientCallBackType.SIMPLE_CUSTOM_CODE;
        }
    }

    /**
     * Method used to set a boolean variable indicating whether the call needs
     * to be Asynchronous or Synchronous. In Case the call is asynchronous , a
     * GenericCustomClientCallBack Instance needs to be provided as callBack
     * 
     * @param isAsync
     *            : boolean value indicating if the call is an Asynchronous or a
     *            Synchronous call ,true indicates async , where as false
     *            indicates synchronous
     * @param genericCustomCodeClientCallBack
     *            : GenericCustomCodeClientCallBack Instance to be provided as
     *            callBack in case of an Asynchronous Call.
     */
    public void setAsync(boolean isAsync, GenericCustomCodeClientCallBack genericCustomCodeClientCallBack) {
        // Turning async off clears only the generic custom-code callback. callBackType keeps its
        // last value.
        if (isAsync == false) {
            this.isAsync = isAsync;
            this.genericCustomCodeClientCallBack = null;
        } else if ((isAsync == true) && (null == genericCustomCodeClientCallBack)) {
            throw new IllegalArgumentException("Callback can not be null for an Async Request");
        } else {
            this.isAsync = isAsync;
            this.genericCustomCodeClientCallBack = genericCustomCodeClientCallBack;
            this.callBackType = RestClientCallBackType.GENERIC_CUSTOM_CODE;
        }
    }

    /**
     * Method used to retrieve the Encoding type used in the HTTP Request.
     *
     * @return encoding used in HTTP Request.
     */
    public String getEncodingType() {
        return encodingType;
    }

    /**
     * Set the encoding type to be used in the HTTP Request
     *
     * @param encodingType
     *            : the type of Encoding used in HTTP Request. The default value
     *            is UTF8 and can be set by the caller at RestRequest Level.
     */
    public void setEncodingType(String encodingType) {
        this.encodingType = encodingType;
    }

    /**
     * Retrieve the HTTP URI used in the request which contain the HOST,PORT and
     * path used in the HTTP Request.
     *
     * @return uri used in HTTP Request.
     */
    public String getUri() {
        return uri;
    }

    /**
     * Get the type of HTTP method used in the HTTP Request.
     *
     * @return type of HTTP Method
     */
    public RestClient.HttpMethod getMethod() {
        return method;
    }

    /**
     * Method used to get the Http Entity used in the HTTP Request.
     * 
     * @return Http Entity Object.
     */
    public AbstractHttpEntity getEntity() {
        return this.entity;
    }

    /*
     * Sets an HttpEntity to be posted directly rather than parameters.
     */
    public void setEntity(AbstractHttpEntity entity) {
        // Replaces any earlier entity. Passing null clears it. The params map is left untouched
        // either way.
        this.entity = entity;
    }

}
