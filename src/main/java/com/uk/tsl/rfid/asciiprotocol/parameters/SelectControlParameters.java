/*
 * Moves an ISelectControlParameters' select action and select target to and from command text.
 * appendToCommandLine skips any setting still at NOT_SPECIFIED. parseParameterFor sets the
 * matching setting from one switch given without its dash. setDefaultParametersFor returns both
 * settings to NOT_SPECIFIED, so nothing is written until a caller sets them again.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.enumerations.SelectAction;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SelectTarget;

/**
 * Static helpers that write, parse and reset the select action ("-sa") and select target ("-sg") switches.
 */
public final class SelectControlParameters
{
  public static void appendToCommandLine(ISelectControlParameters parameters, StringBuilder commandLine)
  {
    // Action is written before target, so setting both always yields "-sa…" followed by "-sg…".
    if (parameters.getSelectAction() != SelectAction.NOT_SPECIFIED)
    {
      commandLine.append("-sa").append(parameters.getSelectAction().getArgument());
    }
    if (parameters.getSelectTarget() != SelectTarget.NOT_SPECIFIED)
    {
      commandLine.append("-sg").append(parameters.getSelectTarget().getArgument());
    }
  }

  public static boolean parseParameterFor(ISelectControlParameters parameters, String text)
  {
    // The text arrives without its dash; the rest after the switch letters is the value.
    if (text.startsWith("sa"))
    {
      // Only the first two letters are tested, so any text starting "sa" is taken as an action and
      // its remainder is parsed as the value.
      parameters.setSelectAction(SelectAction.Parse(text.substring(2)));
      return true;
    }
    else if (text.startsWith("sg"))
    {
      parameters.setSelectTarget(SelectTarget.Parse(text.substring(2)));
      return true;
    }
    // False means the switch is neither "sa" nor "sg" and is left for another parser.
    return false;
  }

  public static void setDefaultParametersFor(ISelectControlParameters parameters)
  {
    parameters.setSelectAction(SelectAction.NOT_SPECIFIED);
    parameters.setSelectTarget(SelectTarget.NOT_SPECIFIED);
  }
}
