/*
 * Typed, read-only lookups over a JSON configuration object. Each getter reads one key and returns
 * the caller's default when the key is missing or cannot be converted, relying on the org.json opt
 * methods.
 */
package oracle.cloud.mobile.appconfig;

import org.json.JSONObject;

public class AppConfig {

	JSONObject mJAppConfig;

	public AppConfig(JSONObject jAppConfig) {
		mJAppConfig = jAppConfig;
	}

	public String getString(String tag, String defaultValue) {
		return mJAppConfig.optString(tag, defaultValue);
	}

	public Integer getInt(String tag, Integer defaultValue) {
		return mJAppConfig.optInt(tag, defaultValue);
	}

	public Double getDouble(String tag, Double defaultValue) {
		return mJAppConfig.optDouble(tag, defaultValue);
	}
	/**
	 * Parses the value as Integer, then Long, then Double; falls back to defaultValue.
	 */
	public Number getNumber(String tag, Double defaultValue) {
		// defaultValue must be non-null because it is turned into a string up front. For example,
		// "42" returns Integer 42, while "3000000000" is too large for an int and returns a Long.
		String strVal = mJAppConfig.optString(tag, defaultValue.toString());
		try {
			return Integer.parseInt(strVal);
		} catch (NumberFormatException e) {}
		try {
			return Long.parseLong(strVal);
		} catch (NumberFormatException e) {}
		try {
			return Double.parseDouble(strVal);
		} catch (NumberFormatException e) {}
		return defaultValue;
	}
	public boolean getBoolean(String tag, boolean defaultValue) {
		return mJAppConfig.optBoolean(tag, defaultValue);
	}
}
