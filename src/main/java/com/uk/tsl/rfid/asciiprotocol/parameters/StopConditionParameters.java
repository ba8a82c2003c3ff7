/*
 * Moves an IStopConditionParameters' three halt limits (tag count, round count and duration) to
 * and from command text. Each limit is a plain int where a negative value means unset.
 * appendToCommandLine writes only the limits that are zero or above. parseParameterFor reads one
 * echoed switch back as a decimal integer. setDefaultParametersFor sets all three limits to -1.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.Constants;

/**
 * Static helpers that write, parse and reset the halt switches: tags "-ht", rounds "-hr" and duration "-hd".
 */
public final class StopConditionParameters
{
  public static void appendToCommandLine(IStopConditionParameters parameters, StringBuilder commandLine)
  {
    // Zero counts as set; a tag limit of 0 writes "-ht0", while -1 writes nothing.
    if (parameters.getHaltOnTags() >= 0)
    {
      commandLine.append(String.format(Constants.COMMAND_LOCALE, "-ht%d", parameters.getHaltOnTags()));
    }
    if (parameters.getHaltOnRounds() >= 0)
    {
      commandLine.append(String.format(Constants.COMMAND_LOCALE, "-hr%d", parameters.getHaltOnRounds()));
    }
    if (parameters.getHaltOnDuration() >= 0)
    {
      commandLine.append(String.format(Constants.COMMAND_LOCALE, "-hd%d", parameters.getHaltOnDuration()));
    }
  }

  public static boolean parseParameterFor(IStopConditionParameters parameters, String text)
  {
    // The text arrives without its dash; the rest after the switch letters is the value.
    if (text.startsWith("ht"))
    {
      // The value is trimmed before parsing, so "ht 5" gives 5. Non-numeric text throws
      // NumberFormatException to the caller.
      parameters.setHaltOnTags(Integer.parseInt(text.substring(2).trim()));
      return true;
    }
    else if (text.startsWith("hr"))
    {
      parameters.setHaltOnRounds(Integer.parseInt(text.substring(2).trim()));
      return true;
    }
    else if (text.startsWith("hd"))
    {
      parameters.setHaltOnDuration(Integer.parseInt(text.substring(2).trim()));
      return true;
    }
    return false;
  }

  /**
   * -1 makes appendToCommandLine leave out all three halt switches.
   */
  public static void setDefaultParametersFor(IStopConditionParameters parameters)
  {
    parameters.setHaltOnTags(-1);
    parameters.setHaltOnRounds(-1);
    parameters.setHaltOnDuration(-1);
  }
}
