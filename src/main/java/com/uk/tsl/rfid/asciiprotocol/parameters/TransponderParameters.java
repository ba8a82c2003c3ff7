/*
 * Moves an ITransponderParameters' report options and access password to and from command text.
 * The four report options are TriStates, each written only when not NOT_SPECIFIED. The password is
 * written whenever it is non-null. parseParameterFor fills one setting from an echoed switch.
 * setDefaultParametersFor resets every option to NOT_SPECIFIED and the password to null, after
 * which appendToCommandLine adds nothing.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

/**
 * Static helpers that write, parse and reset what transponder reports include (checksum "-ck", index "-ix", PC "-pc", RSSI "-rs") and the access password, which follows "-ap" directly.
 */
public final class TransponderParameters
{
  public static void appendToCommandLine(ITransponderParameters parameters, StringBuilder commandLine)
  {
    // The switches are always written in the order checksum, index, PC, RSSI and then password.
    if (parameters.getIncludeChecksum() != TriState.NOT_SPECIFIED)
    {
      commandLine.append("-ck").append(parameters.getIncludeChecksum().getArgument());
    }
    if (parameters.getIncludeIndex() != TriState.NOT_SPECIFIED)
    {
      commandLine.append("-ix").append(parameters.getIncludeIndex().getArgument());
    }
    if (parameters.getIncludePC() != TriState.NOT_SPECIFIED)
    {
      commandLine.append("-pc").append(parameters.getIncludePC().getArgument());
    }
    if (parameters.getIncludeTransponderRssi() != TriState.NOT_SPECIFIED)
    {
      commandLine.append("-rs").append(parameters.getIncludeTransponderRssi().getArgument());
    }
    if (parameters.getAccessPassword() != null)
    {
      // The password text is appended unchanged; an empty but non-null password still writes "-ap"
      // on its own.
      commandLine.append("-ap").append(parameters.getAccessPassword());
    }
  }

  public static boolean parseParameterFor(ITransponderParameters parameters, String text)
  {
    // The text arrives without its dash; the rest after the switch letters is the value.
    if (text.startsWith("ck"))
    {
      // The TriState values are passed to Parse untrimmed, while the password below is trimmed.
      parameters.setIncludeChecksum(TriState.Parse(text.substring(2)));
      return true;
    }
    else if (text.startsWith("ix"))
    {
      parameters.setIncludeIndex(TriState.Parse(text.substring(2)));
      return true;
    }
    else if (text.startsWith("pc"))
    {
      parameters.setIncludePC(TriState.Parse(text.substring(2)));
      return true;
    }
    else if (text.startsWith("rs"))
    {
      parameters.setIncludeTransponderRssi(TriState.Parse(text.substring(2)));
      return true;
    }
    else if (text.startsWith("ap"))
    {
      // Trimming means "ap 1234" stores "1234".
      parameters.setAccessPassword(text.substring(2).trim());
      return true;
    }
    return false;
  }

  public static void setDefaultParametersFor(ITransponderParameters parameters)
  {
    parameters.setIncludeChecksum(TriState.NOT_SPECIFIED);
    parameters.setIncludeIndex(TriState.NOT_SPECIFIED);
    parameters.setIncludePC(TriState.NOT_SPECIFIED);
    parameters.setIncludeTransponderRssi(TriState.NOT_SPECIFIED);
    // Null, not an empty string, is the value that stops "-ap" from being written.
    parameters.setAccessPassword(null);
  }
}
