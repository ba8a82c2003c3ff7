/*
 * The bank is a Databank constant, null when unset; the data is a string, and length and offset
 * are plain int values.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.enumerations.Databank;

/**
 * The mask a select matches against: bank, hex data, and the bit length and offset of the mask.
 */
public interface ISelectMaskParameters
{
  Databank getSelectBank();
  void setSelectBank(Databank value);

  String getSelectData();
  void setSelectData(String value);

  int getSelectLength();
  void setSelectLength(int value);

  int getSelectOffset();
  void setSelectOffset(int value);
}
