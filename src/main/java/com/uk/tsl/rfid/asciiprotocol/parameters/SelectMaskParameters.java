/*
 * Moves an ISelectMaskParameters' bank, hex data, bit length and bit offset to and from command
 * text. appendToCommandLine writes the switches in that fixed order and omits those left unset.
 * parseParameterFor fills one setting from an echoed switch. setDefaultParametersFor puts back the
 * unset markers: NOT_SPECIFIED for the bank, null for the data and -1 for both numbers.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.enumerations.Databank;

/**
 * Static helpers that write, parse and reset the select mask switches: bank "-sb", hex data "-sd", bit length "-sl" and bit offset "-so".
 */
public final class SelectMaskParameters
{
  public static void appendToCommandLine(ISelectMaskParameters parameters, StringBuilder commandLine)
  {
    if (parameters.getSelectBank() != Databank.NOT_SPECIFIED)
    {
      commandLine.append("-sb").append(parameters.getSelectBank().getArgument());
    }
    // The data is appended as given, without any check that it is hex.
    if (parameters.getSelectData() != null)
    {
      commandLine.append("-sd").append(parameters.getSelectData());
    }
    // Any negative value omits the switch, but zero is written; a length of 0 gives "-sl0".
    if (parameters.getSelectLength() >= 0)
    {
      // COMMAND_LOCALE fixes the number format, so the digits do not depend on the default locale.
      commandLine.append(String.format(Constants.COMMAND_LOCALE, "-sl%d", parameters.getSelectLength()));
    }
    if (parameters.getSelectOffset() >= 0)
    {
      commandLine.append(String.format(Constants.COMMAND_LOCALE, "-so%d", parameters.getSelectOffset()));
    }
  }

  public static boolean parseParameterFor(ISelectMaskParameters parameters, String text)
  {
    // The text arrives without its dash; the rest after the switch letters is the value.
    if (text.startsWith("sb"))
    {
      parameters.setSelectBank(Databank.Parse(text.substring(2)));
      return true;
    }
    else if (text.startsWith("sd"))
    {
      parameters.setSelectData(text.substring(2).trim());
      return true;
    }
    else if (text.startsWith("sl"))
    {
      // Text that is not a decimal integer makes Integer.parseInt throw NumberFormatException,
      // which reaches the caller.
      parameters.setSelectLength(Integer.parseInt(text.substring(2).trim()));
      return true;
    }
    else if (text.startsWith("so"))
    {
      parameters.setSelectOffset(Integer.parseInt(text.substring(2).trim()));
      return true;
    }
    return false;
  }

  /**
   * -1 is the marker that appendToCommandLine treats as unset.
   */
  public static void setDefaultParametersFor(ISelectMaskParameters parameters)
  {
    parameters.setSelectBank(Databank.NOT_SPECIFIED);
    parameters.setSelectData(null);
    parameters.setSelectLength(-1);
    parameters.setSelectOffset(-1);
  }
}
