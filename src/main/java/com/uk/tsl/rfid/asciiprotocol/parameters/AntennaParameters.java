/*
 * Writes the power as "-o" plus a number, reads it back, and resets it to -1, the value that keeps
 * it off the line.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.Constants;

/**
 * Static helpers that write, parse and reset the output power switch "-o".
 */
public final class AntennaParameters
{
  public static void appendToCommandLine(IAntennaParameters parameters, StringBuilder commandLine)
  {
    // Zero counts as set: power 0 writes "-o0" and power 29 writes "-o29".
    if (parameters.getOutputPower() >= 0)
    {
      commandLine.append(String.format(Constants.COMMAND_LOCALE, "-o%d", parameters.getOutputPower()));
    }
  }

  public static boolean parseParameterFor(IAntennaParameters parameters, String text)
  {
    // The text arrives without its dash; the rest after the switch letters is the value.
    if (text.startsWith("o"))
    {
      // Any text starting with "o" is claimed; "o 29" gives 29, and a non-number throws
      // NumberFormatException.
      parameters.setOutputPower(Integer.parseInt(text.substring(1).trim()));
      return true;
    }
    return false;
  }

  public static void setDefaultParametersFor(IAntennaParameters parameters)
  {
    parameters.setOutputPower(-1);
  }
}
