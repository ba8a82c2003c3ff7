/*
 * Static helpers that write, parse and reset a bulk-encode index switch, where a negative index
 * means no switch.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.Constants;

public class BulkEncodeParameters
{
  public static void appendToCommandLine(IBulkEncodeParameters parameters, StringBuilder commandLine)
  {
    // The default -1 writes nothing, while index 3 writes "-be3".
    if (parameters.getBulkEncodeIndex() >= 0)
    {
      commandLine.append(String.format(Constants.COMMAND_LOCALE, "-be%d", parameters.getBulkEncodeIndex()));
    }
  }

  public static boolean parseParameterFor(IBulkEncodeParameters parameters, String text)
  {
    boolean result = false;

    if (text.length() >= 2 && text.startsWith("be"))
    {
      // Integer.parseInt throws NumberFormatException on bad input; for example "be" alone leaves
      // an empty string.
      parameters.setBulkEncodeIndex(Integer.parseInt(text.substring(2).trim()));
      result = true;
    }
    return result;
  }

  public static void setDefaultParametersFor(IBulkEncodeParameters parameters)
  {
    parameters.setBulkEncodeIndex(-1);
  }

}
