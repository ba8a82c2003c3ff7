package com.uk.tsl.rfid.asciiprotocol.enumerations;

/**
 * This enumeration contains values representing the value of a BatterySaverMode.
 * This is not a replacement for an enum.
 * The use of BatterySaverMode can be compared using ==.
 */
public class BatterySaverMode extends EnumerationBase
{

  /**
   * Not specified
   */
  public static final BatterySaverMode NOT_SPECIFIED = null;

  /**
   * The Battery Saver mode: Off
   */
  public static final BatterySaverMode OFF = new BatterySaverMode("off", "Battery Saver is off");

  /**
   * The Battery Saver mode: Balanced
   */
  public static final BatterySaverMode BALANCED = new BatterySaverMode("bal", "Balanced performance mode");

  /**
   * The Battery Saver mode: Economised
   */
  public static final BatterySaverMode ECONOMISED = new BatterySaverMode("eco", "Maximum battery life mode");

  // Maintain a lookup of code to Enumeration
  private static java.util.HashMap codeLookup;

  // Maintain an array of all of the values
  private static final BatterySaverMode[] values =
    {
      BatterySaverMode.NOT_SPECIFIED,
      OFF,
      BALANCED,
      ECONOMISED
    };

  /**
   * Each constant registers its code here as it is built. A duplicate code would overwrite the
   * earlier entry.
   */
  private BatterySaverMode(String code, String description)
  {
    super(code, description);
    // Add to the lookup table
    // Initialise the lookup table if necessary
    if(codeLookup == null)
    {
      // Not initialised at its declaration, which is reached only after these constructors have
      // run and would reset the map.
      codeLookup = new java.util.HashMap();
    }

    // Add the code to the lookup
    codeLookup.put(code, this);
  }

  /**
   * Parse a String for the matching value of BatterySaverMode
   * @param text String containing a BatterySaverMode value.
   * @return BatterySaverMode with the corresponding code
   * @throws IllegalArgumentException if the text is not recognised
   */
  public final static BatterySaverMode Parse(String text)
  {
    // Get rid of any leading and trailing whitespace
    String key = text.trim();

    // Do we recognise it?
    if (! codeLookup.containsKey(key) )
    {
      // Lookup is case sensitive, so "ECO" or "Eco" is rejected. Surrounding whitespace is
      // ignored.
      String message = String.format("'%s' is not recognised as a value of %s",
              text, BatterySaverMode.class.getName());
      throw new IllegalArgumentException(message);
    }

    // OK Get it from the lookup
    return (BatterySaverMode) codeLookup.get(key);
  }

 /**
   * Get an array of all of the possible BatterySaverMode values
   * @return An array of all of the possible BatterySaverMode values
   */
  public static final BatterySaverMode[] getValues()
  {
    // Includes null at index 0 for NOT_SPECIFIED, so the length is one more than the number of
    // modes.
    return values;
  }

}
