/*
 * Feeds ConfigFileParser XML built in memory and checks which mobileBackend it selects and where
 * each value comes from. The name "default" picks the backend marked default, and any other name
 * picks by mbeName. In these cases the selected backend's value wins over the internal default
 * config, the constructor's override map fills keys the XML leaves unset, and built-in values,
 * such as the OAuth authentication type, cover the rest. Configs with no default, two defaults or
 * no backends throw ConfigParserException, and an unknown name throws IllegalArgumentException.
 */
package oracle.cloud.mobile.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import oracle.cloud.mobile.exception.ConfigParserException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which backend the parser picks, and the order of backend values, overrides and defaults. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFileParserTest {

    /**
     * Wraps the given backend elements in the config and mobileBackends elements that parseXML
     * expects, as UTF-8 bytes.
     */
    private static InputStream xml(String backends) {
        return new ByteArrayInputStream(("<config><mobileBackends>" + backends + "</mobileBackends></config>")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * first has no default flag and sets logHTTP false. second is the default and sets its own
     * baseUrl, basic authentication and batchSize 7.
     */
    private static final String TWO_BACKENDS =
            "<mobileBackend><mbeName>first</mbeName><baseUrl>http://first</baseUrl><logHTTP>false</logHTTP></mobileBackend>"
            + "<mobileBackend><mbeName>second</mbeName><default>true</default><baseUrl>http://second</baseUrl>"
            + "<authenticationType>basic</authenticationType><batchSize>7</batchSize></mobileBackend>";

    @Test
    public void picksTheDefaultOrTheNamedBackend() throws Exception {
        ConfigFileParser byDefault = new ConfigFileParser();
        byDefault.parseXML(xml(TWO_BACKENDS), "default");
        assertEquals("http://second", byDefault.getString("baseUrl"));

        ConfigFileParser byName = new ConfigFileParser();
        byName.parseXML(xml(TWO_BACKENDS), "first");
        assertEquals("http://first", byName.getString("baseUrl"));
        // first sets no authenticationType, so the parser falls back to "OAuth".
        assertEquals("OAuth", byName.getString("authenticationType"));
    }

    @Test
    public void backendValuesThenOverridesThenDefaults() throws Exception {
        ConfigFileParser parser = new ConfigFileParser(Collections.singletonMap("enableLogger", "false"));
        // The internal defaults supply batchSize 50 and allowedRetries 3.
        parser.parseInternalConfig(new ByteArrayInputStream(
                "<defaultConfig><batchSize>50</batchSize><allowedRetries>3</allowedRetries></defaultConfig>".getBytes(StandardCharsets.UTF_8)));
        parser.parseXML(xml(TWO_BACKENDS), "second");
        // second's own batchSize 7 beats the internal 50. allowedRetries comes from the internal 3
        // because second sets none.
        assertEquals(7, parser.getInteger("batchSize"));
        assertEquals(3, parser.getInteger("allowedRetries"));
        // enableLogger is set nowhere in the XML, so the constructor's override gives false.
        assertFalse(parser.getBoolean("enableLogger"));
        // Nothing shown sets logHTTP for second, so a built-in true applies. first's own false
        // below shows that a backend value wins over it.
        assertTrue(parser.getBoolean("logHTTP"));
        assertTrue(parser.getBoolean("enableAnalytics"));

        ConfigFileParser first = new ConfigFileParser();
        first.parseXML(xml(TWO_BACKENDS), "first");
        assertFalse(first.getBoolean("logHTTP"));
    }

    @Test
    public void refusesConfigsWithoutExactlyOneDefaultOrTheName() throws Exception {
        String noDefault = "<mobileBackend><mbeName>only</mbeName></mobileBackend>";
        String twoDefaults = "<mobileBackend><mbeName>a</mbeName><default>true</default></mobileBackend>"
                + "<mobileBackend><mbeName>b</mbeName><default>true</default></mobileBackend>";
        // The empty string gives a mobileBackends element with no backends at all.
        for (String backends : new String[]{noDefault, twoDefaults, ""}) {
            try {
                new ConfigFileParser().parseXML(xml(backends), "default");
                fail("accepted " + backends);
            } catch (ConfigParserException expected) {
            }
        }
        // A name that matches no mbeName throws a different exception type than a bad default
        // does.
        try {
            new ConfigFileParser().parseXML(xml(TWO_BACKENDS), "third");
            fail("found a backend that is not there");
        } catch (IllegalArgumentException expected) {
        }
    }
}
