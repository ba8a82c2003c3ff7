/*
 * Keeps the BS value exactly as given; parse never fails, and toString returns that same text,
 * null included.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

/**
 * The battery service data of a BS line in the reply to ".bl -bh". The fields of the text are not
 * interpreted: the text is kept as received.
 */
public class BatteryServiceData
{
  private final String text;

  private BatteryServiceData(String text)
  {
    this.text = text;
  }

  /**
   * @param text the value of the BS line
   */
  public static BatteryServiceData parse(String text)
  {
    return new BatteryServiceData(text);
  }

  @Override
  public String toString()
  {
    return text;
  }
}
