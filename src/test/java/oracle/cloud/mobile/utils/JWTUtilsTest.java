/*
 * Tests JWTUtils under Robolectric, which supplies android.util.Base64 on the JVM; tokens are
 * built from encoded JSON segments and checked for their header and aud claim, or for a null
 * answer when they can't be read.
 */
package oracle.cloud.mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading a JWT's header and audience, and the null answer for malformed tokens. */
@RunWith(RobolectricTestRunner.class)
public class JWTUtilsTest {

    /**
     * Encodes one token segment as URL-safe base64 without padding or line breaks.
     */
    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Test
    public void readsHeaderAndAudienceOfAGoodToken() throws Exception {
        // The body's non-ASCII character checks UTF-8 decoding; the third segment is plain text.
        String token = part("{\"alg\":\"HS256\"}") + "." + part("{\"aud\":\"https://x/mobile/platform/sso\",\"n\":\"ü?>\"}") + ".sig";
        assertEquals("HS256", JWTUtils.getHeader(token).getString("alg"));
        assertEquals("https://x/mobile/platform/sso", JWTUtils.getAudience(token));
    }

    @Test
    public void answersNullForMalformedTokens() {
        assertNull(JWTUtils.getAudience("no-dots-here"));
        // Body segment is not JSON.
        assertNull(JWTUtils.getAudience(part("{}") + "." + part("not json") + ".sig"));
        // Body is valid JSON but has no aud claim.
        assertNull(JWTUtils.getAudience(part("{}") + "." + part("{\"sub\":\"alice\"}") + ".sig"));
        // Header is a JSON array, not an object.
        assertNull(JWTUtils.getHeader(part("[1,2]") + ".x.y"));
        assertNull(JWTUtils.getBody(null));
    }
}
