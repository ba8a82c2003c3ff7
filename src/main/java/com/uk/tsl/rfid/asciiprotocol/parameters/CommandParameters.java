/*
 * Static helpers for three on/off switches: take no action (-n), read parameters (-p) and reset
 * parameters (-x). Defaults set all three to NOT_SPECIFIED, and parsing only sets YES. A switch is
 * appended only when the object implements it and its value is YES.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

public final class CommandParameters
{
  public static void appendToCommandLine(ICommandParameters parameters, StringBuilder commandLine)
  {
    // Switches are written in fixed order with no separator, so all three YES gives "-n-p-x".
    if (parameters.implementsTakeNoAction() && parameters.getTakeNoAction() == TriState.YES)
    {
      commandLine.append("-n");
    }
    if (parameters.implementsReadParameters() && parameters.getReadParameters() == TriState.YES)
    {
      commandLine.append("-p");
    }
    if (parameters.implementsResetParameters() && parameters.getResetParameters() == TriState.YES)
    {
      commandLine.append("-x");
    }
  }

  public static boolean parseParameterFor(ICommandParameters parameters, String text)
  {
    boolean result = false;

    // Only one-letter text can match, so "nx" or "p1" returns false and leaves the parameters
    // unchanged.
    if (text.length() == 1)
    {
      switch (text.charAt(0))
      {
        case 'n':
          parameters.setTakeNoAction(TriState.YES);
          result = true;
          break;

        case 'p':
          parameters.setReadParameters(TriState.YES);
          result = true;
          break;

        case 'x':
          parameters.setResetParameters(TriState.YES);
          result = true;
          break;
      }
    }
    return result;
  }

  public static void setDefaultParametersFor(ICommandParameters parameters)
  {
    parameters.setTakeNoAction(TriState.NOT_SPECIFIED);
    parameters.setReadParameters(TriState.NOT_SPECIFIED);
    parameters.setResetParameters(TriState.NOT_SPECIFIED);
  }

}
