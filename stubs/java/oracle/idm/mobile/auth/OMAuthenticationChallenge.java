/*
 * Stand-in for the identity package oracle.idm.mobile (client side of sign-in), which cannot be
 * had here: only what the library calls, doing the work over HTTP. Not part of the library jar.
 */
package oracle.idm.mobile.auth;

import java.util.Map;

/** Asks the app for input; after a refusal its fields hold "mobileSecurityException". */
public class OMAuthenticationChallenge {

    private final OMAuthenticationChallengeType challengeType;
    private final Map<String, Object> challengeFields;

    public OMAuthenticationChallenge(OMAuthenticationChallengeType type, Map<String, Object> fields) {
        this.challengeType = type;
        this.challengeFields = fields;
    }

    public OMAuthenticationChallengeType getChallengeType() {
        return challengeType;
    }

    public Map<String, Object> getChallengeFields() {
        return challengeFields;
    }

    @Override
    public String toString() {
        return challengeType + " " + challengeFields.keySet();
    }
}
