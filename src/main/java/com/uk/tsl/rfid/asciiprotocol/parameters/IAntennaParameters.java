/*
 * Implemented by commands whose output power AntennaParameters writes as "-o".
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

/**
 * The antenna output power; negative means it is not sent.
 */
public interface IAntennaParameters
{
  int getOutputPower();
  void setOutputPower(int value);
}
