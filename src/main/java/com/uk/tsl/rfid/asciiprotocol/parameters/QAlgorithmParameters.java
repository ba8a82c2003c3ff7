/*
 * Writes "-qa" with the algorithm's code and "-qv" with the Q value, reads either back from switch
 * text, and resets both to unset.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QAlgorithm;

/**
 * Static helpers that write, parse and reset the Q algorithm ("-qa") and Q value ("-qv") switches.
 */
public final class QAlgorithmParameters
{
  /**
   * The flag is accepted for the callers' sake and changes nothing written.
   */
  public static void appendToCommandLine(IQAlgorithmParameters parameters, StringBuilder commandLine, boolean unused)
  {
    // NOT_SPECIFIED is null, so this is a null check that keeps getArgument off an unset
    // algorithm; DYNAMIC with Q 4 writes "-qadyn-qv4".
    if (parameters.getQAlgorithm() != QAlgorithm.NOT_SPECIFIED)
    {
      commandLine.append("-qa").append(parameters.getQAlgorithm().getArgument());
    }
    if (parameters.getQValue() >= 0)
    {
      commandLine.append(String.format(Constants.COMMAND_LOCALE, "-qv%d", parameters.getQValue()));
    }
  }

  public static boolean parseParameterFor(IQAlgorithmParameters parameters, String text)
  {
    // The text arrives without its dash; the rest after the switch letters is the value.
    if (text.startsWith("qa"))
    {
      // Parse trims, so "qa dyn" gives DYNAMIC; an unknown code throws IllegalArgumentException.
      parameters.setQAlgorithm(QAlgorithm.Parse(text.substring(2)));
      return true;
    }
    else if (text.startsWith("qv"))
    {
      // Switch text "qv 0" gives 0, which counts as set; a non-number throws
      // NumberFormatException.
      parameters.setQValue(Integer.parseInt(text.substring(2).trim()));
      return true;
    }
    return false;
  }

  public static void setDefaultParametersFor(IQAlgorithmParameters parameters)
  {
    parameters.setQAlgorithm(QAlgorithm.NOT_SPECIFIED);
    parameters.setQValue(-1);
  }
}
