/*
 * Two request outcomes, each with a lowercase label that toString returns and equalsName matches
 * ignoring case.
 */
package oracle.cloud.mobile.customcode;

public enum CustomCodeRequestStatus
{
    SUCCESS("success"),
    FAILURE("failure");

    private final String name;

    private CustomCodeRequestStatus(String s)
    {
        name = s;
    }

    public boolean equalsName(String otherName)
    {
        return otherName == null ? false : name.equalsIgnoreCase(otherName);
    }

    public String toString()
    {
        return name;
    }
}
