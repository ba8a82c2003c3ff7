/*
 * Read and set by QAlgorithmParameters; a null algorithm or a negative Q value is left off the
 * line.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.enumerations.QAlgorithm;

/**
 * The Q algorithm of inventory rounds and its (initial) Q value.
 */
public interface IQAlgorithmParameters
{
  QAlgorithm getQAlgorithm();
  void setQAlgorithm(QAlgorithm value);

  int getQValue();
  void setQValue(int value);
}
