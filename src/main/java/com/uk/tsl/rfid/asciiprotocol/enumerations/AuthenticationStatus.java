package com.uk.tsl.rfid.asciiprotocol.enumerations;

/**
 * This enumeration contains values representing the current authentication status.
 * This is not a replacement for an enum.
 * The use of AuthenticationStatus can be compared using ==.
 */
public class AuthenticationStatus extends EnumerationBase
{

  /**
   * Not specified
   */
  public static final AuthenticationStatus NOT_SPECIFIED = null;

  /**
   * The authentication status: Authenticated
   */
  public static final AuthenticationStatus AUTHENTICATED = new AuthenticationStatus("000", "Authenticated");

  /**
   * The authentication status: Unsupported
   */
  public static final AuthenticationStatus UNSUPPORTED = new AuthenticationStatus("001", "Unsupported");

  /**
   * The authentication status: Unprovisioned
   */
  public static final AuthenticationStatus UNPROVISIONED = new AuthenticationStatus("002", "Unprovisioned");

  /**
   * The authentication status: Failed
   */
  public static final AuthenticationStatus FAILED = new AuthenticationStatus("003", "Authentication failed");

  /**
   * The authentication status: Remote
   */
  public static final AuthenticationStatus REMOTE = new AuthenticationStatus("004", "Remote Authentication");

  // Maintain a lookup of code to Enumeration
  private static java.util.HashMap codeLookup;

  // Maintain an array of all of the values
  private static final AuthenticationStatus[] values =
    {
      AuthenticationStatus.NOT_SPECIFIED,
      AUTHENTICATED,
      UNSUPPORTED,
      UNPROVISIONED,
      FAILED,
      REMOTE
    };

  /**
   * Codes must be unique; a repeated code replaces the earlier lookup entry.
   */
  private AuthenticationStatus(String code, String description)
  {
    super(code, description);
    // Add to the lookup table
    // Initialise the lookup table if necessary
    if(codeLookup == null)
    {
      // Created here rather than in its declaration. The constants above run this constructor
      // first, so an initialiser on codeLookup would then replace the filled map.
      codeLookup = new java.util.HashMap();
    }

    // Add the code to the lookup
    codeLookup.put(code, this);
  }

  /**
   * Parse a String for the matching value of AuthenticationStatus
   * @param text String containing a AuthenticationStatus value.
   * @return AuthenticationStatus with the corresponding code
   * @throws IllegalArgumentException if the text is not recognised
   */
  public final static AuthenticationStatus Parse(String text)
  {
    // Get rid of any leading and trailing whitespace
    String key = text.trim();

    // Do we recognise it?
    if (! codeLookup.containsKey(key) )
    {
      // Matching is exact and case sensitive after trimming, so " 001 " parses but "1" does not.
      // The message quotes the untrimmed text.
      String message = String.format("'%s' is not recognised as a value of %s",
              text, AuthenticationStatus.class.getName());
      throw new IllegalArgumentException(message);
    }

    // OK Get it from the lookup
    return (AuthenticationStatus) codeLookup.get(key);
  }

 /**
   * Get an array of all of the possible AuthenticationStatus values
   * @return An array of all of the possible AuthenticationStatus values
   */
  public static final AuthenticationStatus[] getValues()
  {
    // Entry 0 is NOT_SPECIFIED, which is null. The array must stay below the constants, or its
    // entries would be read before they are assigned.
    return values;
  }

}
