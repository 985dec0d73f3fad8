/*
 * Authentication kinds, each with a short name. toString returns that name, and equalsName
 * compares it ignoring case, with null never matching.
 */
package oracle.cloud.mobile.authorization;

public enum AuthType {
	FACEBOOK("facebook"),
	BASIC_AUTH("basic"),
	OAUTH("oauth"),
	SSO("sso"),
	TOKENAUTH("tokenAuth");
	
	private final String name;       

	AuthType(String s) {
		name = s;
	}

	public boolean equalsName(String otherName) 
	{
		return (otherName == null) ? false : name.equalsIgnoreCase(otherName);
	}

	  @Override
	  public String toString() {
	     return name;
	  }
}
