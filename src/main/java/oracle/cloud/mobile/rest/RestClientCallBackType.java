package oracle.cloud.mobile.rest;

/**
* This enum provides the kind of callback the caller is expecting.
*/
public enum RestClientCallBackType {
	/**
	 * Selects which callback field of the request and executor is used.
	 */
	REST, SIMPLE_CUSTOM_CODE, GENERIC_CUSTOM_CODE
}
