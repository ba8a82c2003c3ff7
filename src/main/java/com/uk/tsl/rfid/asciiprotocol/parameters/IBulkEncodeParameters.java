/*
 * Holds the bulk-encode index, where BulkEncodeParameters treats negatives as unset.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

public interface IBulkEncodeParameters
{
  int getBulkEncodeIndex();

  void setBulkEncodeIndex(int value);
}
