/*
 * Static helpers for the additional-select switch. The default is NOT_SPECIFIED.
 * appendToCommandLine writes "-as" plus the TriState argument only when a value is specified, and
 * parseParameterFor reads it back.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

public final class AdditionalSelectControlParameters
{
  public static void appendToCommandLine(IAdditionalSelectControlParameters parameters, StringBuilder commandLine)
  {
    if (parameters.getAdditionalSelectEnabled() != TriState.NOT_SPECIFIED)
    {
      commandLine.append(String.format("-as%s", parameters.getAdditionalSelectEnabled().getArgument()));
    }
  }

  public static boolean parseParameterFor(IAdditionalSelectControlParameters parameters, String text)
  {
    boolean result = false;

    // Text must start with "as" with no leading dash, so "asX" passes "X" to TriState.Parse.
    if (text.length() >= 2 && text.charAt(0) == 'a' && text.charAt(1) == 's')
    {
      parameters.setAdditionalSelectEnabled(TriState.Parse(text.substring(2)));
      result = true;
    }
    return result;
  }

  public static void setDefaultParametersFor(IAdditionalSelectControlParameters parameters)
  {
    parameters.setAdditionalSelectEnabled(TriState.NOT_SPECIFIED);
  }
}
