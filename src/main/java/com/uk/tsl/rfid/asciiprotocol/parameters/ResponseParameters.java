/*
 * Moves an IResponseParameters' date-time and alert settings to and from command text.
 * appendToCommandLine writes a switch only for a setting that is not NOT_SPECIFIED.
 * parseParameterFor reads back one switch echoed by the reader. setDefaultParametersFor puts both
 * settings back to NOT_SPECIFIED, so a later append writes nothing for them.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

/**
 * Static helpers that write, parse and reset the date-time ("-dt") and alert ("-al") switches.
 */
public final class ResponseParameters
{
  /**
   * The flag is accepted for the callers' sake and changes nothing written.
   */
  public static void appendToCommandLine(IResponseParameters parameters, StringBuilder commandLine, boolean unused)
  {
    // A setting left at NOT_SPECIFIED adds no text at all, so a fresh object appends an empty
    // string.
    if (parameters.getIncludeDateTime() != TriState.NOT_SPECIFIED)
    {
      commandLine.append("-dt").append(parameters.getIncludeDateTime().getArgument());
    }
    if (parameters.getUseAlert() != TriState.NOT_SPECIFIED)
    {
      commandLine.append("-al").append(parameters.getUseAlert().getArgument());
    }
  }

  public static boolean parseParameterFor(IResponseParameters parameters, String text)
  {
    // The text arrives without its dash; the rest after the switch letters is the value.
    if (text.startsWith("dt"))
    {
      // The value after the two letters goes to TriState.Parse untrimmed.
      parameters.setIncludeDateTime(TriState.Parse(text.substring(2)));
      return true;
    }
    else if (text.startsWith("al"))
    {
      parameters.setUseAlert(TriState.Parse(text.substring(2)));
      return true;
    }
    // False means the switch belongs to neither setting, and the caller can offer it elsewhere.
    return false;
  }

  public static void setDefaultParametersFor(IResponseParameters parameters)
  {
    parameters.setIncludeDateTime(TriState.NOT_SPECIFIED);
    parameters.setUseAlert(TriState.NOT_SPECIFIED);
  }
}
