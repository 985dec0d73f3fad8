/*
 * Holds a mobile backend user's profile and converts it to and from JSON. objectToJson starts from
 * the free-form properties map, lays the non-empty first name, last name and email over it, and
 * drops any username key. jsonToObject does the reverse: it reads the named fields with
 * empty-string defaults and copies each scalar top-level value into properties. isJSONCompatible
 * is the shared check used here and by TokenExchangeService for error bodies.
 */
package oracle.cloud.mobile.authorization;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class User {

	private static final String TAG = "Oracle User";

	/**
	 * JSON field names shared by objectToJson and jsonToObject.
	 */
	public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
	public static final String USER_NAME = "username";
    public static final String USER_ID = "userid";
    public static final String EMAIL = "email";
	private static final String PASSWORD = "password";

	private String username;
    private String password;
    private String userId;
    private String firstName;
    private String lastName;
    private String email;
	/**
	 * Free-form attributes; after jsonToObject this map also repeats the named fields, along with
	 * any other scalar values.
	 */
	private Map<String, Object> properties;

	/**
	 * password is stored as given and returned by getPassword; objectToJson never writes it.
	 */
	User(String username, String password, Map<String, Object> props) {
		this.username = username;
		this.password = password;
        this.properties = props;
    }

    User(String userId, Map<String, Object> props) {
        this.userId = userId;
        this.properties = props;
    }

    User() {

    }

    public String getUsername() {
		return username;
	}

    protected void setUsername(String username) {
        this.username = username;
    }

    protected void setPassword(String password) {
        this.password = password;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    private void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public String getFirstName() {
        return firstName;
    }

    protected void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    protected void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    protected void setEmail(String email) {
        this.email = email;
    }

    public static JSONObject objectToJson(User user) throws JSONException {
        if (user == null) {
            throw new IllegalArgumentException(" User Object cannot be null.");
        }

        JSONObject json = new JSONObject();
        // adding custom properties
        if (user.getProperties() != null) {
            // Named fields are put after the properties are copied, so a non-empty field overrides
            // the same key from properties, while an empty or null field leaves the properties
            // value in place.
            json = new JSONObject(user.getProperties());
        }

        if (!TextUtils.isEmpty(user.getFirstName())) {
            json.put(FIRST_NAME, user.getFirstName());
        }

        if (!TextUtils.isEmpty(user.getLastName())) {
            json.put(LAST_NAME, user.getLastName());
        }

        if (!TextUtils.isEmpty(user.getEmail())) {
            json.put(EMAIL, user.getEmail());
        }

        // need to remove the username
        if (json.has(USER_NAME)) {
            json.remove(USER_NAME);
        }
        return json;
    }

    /**
     * Only text that parses as a JSON object counts; an array or plain scalar text returns false.
     */
    public static boolean isJSONCompatible(String string) {
        try {
            new JSONObject(string);
        } catch (JSONException ex) {
            return false;
        }

        return true;
    }

    /**
     * Returns null for text that is not a JSON object; once that check passes, the second parse
     * below cannot fail.
     */
    public static User jsonToObject(String jsonString) {
        if (!isJSONCompatible(jsonString)) {
            return null;
        }

        User user = new User();
        JSONObject json;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
            return null;
        }

        // optString turns a missing key into an empty string rather than null.
        user.setUsername(json.optString(USER_NAME, ""));
        user.setFirstName(json.optString(FIRST_NAME, ""));
        user.setLastName(json.optString(LAST_NAME, ""));
        user.setEmail(json.optString(EMAIL, ""));
        populateUser(json, user);

        return user;
    }

    /**
     * Keeps only top-level scalar values, with a JSON null stored as JSONObject.NULL, and drops
     * nested objects and arrays. Example: {a:1,b:[2],c:{}} yields a map holding only a.
     */
    private static void populateUser(JSONObject object, User user) {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            boolean partOfMap = true;
            String key = keysItr.next();
            try {
                Object value = object.get(key);

                if (value instanceof JSONArray) {
                    partOfMap = false;
                } else if (value instanceof JSONObject) {
                    partOfMap = false;
                }

                if (partOfMap && value != null) {
                    map.put(key, value);
                }
            } catch (JSONException e) {
                Logger.error(TAG, e.getMessage());
            }
        }

        user.setProperties(map);
    }

    /**
     * Casts each element to String, so any non-string element throws ClassCastException.
     */
    private static List getList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add((String) array.get(i));
        }
        return list;
    }

	public String getPassword() {
		return password;
	}

}
