package oracle.cloud.mobile.exception;

/**
 * Thrown when the config file lacks what the parser needs, such as exactly one default backend.
 */
public class ConfigParserException extends RuntimeException {

    /**
     * This is unchecked, so it reaches any caller that does not catch it.
     */
    public ConfigParserException(String message) {
        super(message);
    }
}
