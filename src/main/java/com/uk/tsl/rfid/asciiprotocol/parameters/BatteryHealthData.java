/*
 * Keeps the BH value exactly as given; parse never fails, and toString returns that same text,
 * null included.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

/**
 * The battery health data of a BH line in the reply to ".bl -bh". The fields of the text are not
 * interpreted: the text is kept as received.
 */
public class BatteryHealthData
{
  private final String text;

  private BatteryHealthData(String text)
  {
    this.text = text;
  }

  /**
   * @param text the value of the BH line
   */
  public static BatteryHealthData parse(String text)
  {
    return new BatteryHealthData(text);
  }

  @Override
  public String toString()
  {
    return text;
  }
}
