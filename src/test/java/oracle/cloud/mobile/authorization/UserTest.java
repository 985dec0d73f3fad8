/*
 * Checks how User maps to and from JSON. jsonToObject keeps flat values, gives an empty string for
 * a missing first name, leaves arrays and nested objects out of the properties, and returns null
 * for a JSON array. objectToJson writes the properties with firstName and lastName laid over them,
 * and leaves out username and password.
 */
package oracle.cloud.mobile.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** User to and from the backend's JSON. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

    @Test
    public void readsFlatFieldsFromJson() {
        User user = User.jsonToObject("{\"username\":\"alice\",\"email\":\"a@x\",\"age\":30,\"tags\":[1],\"address\":{\"city\":\"Oz\"}}");
        assertEquals("alice", user.getUsername());
        assertEquals("a@x", user.getEmail());
        assertEquals("", user.getFirstName());
        // The number comes back as an Integer, so it equals the boxed 30.
        assertEquals(30, user.getProperties().get("age"));
        assertFalse(user.getProperties().containsKey("tags"));
        assertFalse(user.getProperties().containsKey("address"));
        assertNull(User.jsonToObject("[\"not an object\"]"));
    }

    @Test
    public void writesPropertiesWithNamesOverlaidAndNoUsername() throws Exception {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("username", "alice");
        properties.put("firstName", "Old");
        properties.put("lastName", "Kept");
        properties.put("team", "red");
        User user = new User("alice", "secret", properties);
        user.setFirstName("Alice");
        // An empty last name does not replace the stored "Kept", while the non-empty first name
        // replaces "Old".
        user.setLastName("");
        JSONObject json = User.objectToJson(user);
        assertEquals("Alice", json.getString("firstName"));
        assertEquals("Kept", json.getString("lastName"));
        assertEquals("red", json.getString("team"));
        // username is left out even though it was put into the properties map.
        assertFalse(json.has("username"));
        assertFalse(json.has("password"));
        assertTrue(User.isJSONCompatible(json.toString()));
    }
}
