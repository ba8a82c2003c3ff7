package com.uk.tsl.rfid.asciiprotocol.enumerations;

/**
 * This enumeration contains values representing the value of a AuthenticationType.
 * This is not a replacement for an enum.
 * The use of AuthenticationType can be compared using ==.
 */
public class AuthenticationType extends EnumerationBase
{

  /**
   * Not specified
   */
  public static final AuthenticationType NOT_SPECIFIED = null;

  /**
   * The authentication type: Off
   */
  public static final AuthenticationType OFF = new AuthenticationType("off", "No authentication");

  /**
   * The authentication type: Local
   */
  public static final AuthenticationType LOCAL = new AuthenticationType("loc", "Local authentication");

  /**
   * The authentication type: Remote
   */
  public static final AuthenticationType REMOTE = new AuthenticationType("rem", "Remote authentication");

  // Maintain a lookup of code to Enumeration
  private static java.util.HashMap codeLookup;

  // Maintain an array of all of the values
  private static final AuthenticationType[] values =
    {
      AuthenticationType.NOT_SPECIFIED,
      OFF,
      LOCAL,
      REMOTE
    };

  private AuthenticationType(String code, String description)
  {
    super(code, description);
    // Add to the lookup table
    // Initialise the lookup table if necessary
    if(codeLookup == null)
    {
      // Created lazily because the constants are built before codeLookup's own declaration is
      // reached. An initialiser there would discard their entries.
      codeLookup = new java.util.HashMap();
    }

    // Add the code to the lookup
    codeLookup.put(code, this);
  }

  /**
   * Parse a String for the matching value of AuthenticationType
   * @param text String containing a AuthenticationType value.
   * @return AuthenticationType with the corresponding code
   * @throws IllegalArgumentException if the text is not recognised
   */
  public final static AuthenticationType Parse(String text)
  {
    // Get rid of any leading and trailing whitespace
    String key = text.trim();

    // Do we recognise it?
    if (! codeLookup.containsKey(key) )
    {
      // Codes are matched exactly after trimming, so "LOC" is rejected. Null text fails earlier,
      // at trim, with NullPointerException.
      String message = String.format("'%s' is not recognised as a value of %s",
              text, AuthenticationType.class.getName());
      throw new IllegalArgumentException(message);
    }

    // OK Get it from the lookup
    return (AuthenticationType) codeLookup.get(key);
  }

 /**
   * Get an array of all of the possible AuthenticationType values
   * @return An array of all of the possible AuthenticationType values
   */
  public static final AuthenticationType[] getValues()
  {
    // Entry 0 is null (NOT_SPECIFIED), and Parse never returns it because null is not registered.
    // The array follows the constants, so its entries are already set.
    return values;
  }

}
