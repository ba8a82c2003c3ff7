/*
 * Both values are TriState, so null stands for not specified rather than yes or no.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

/**
 * Options for what a reply includes and how the reader signals it.
 */
public interface IResponseParameters
{
  TriState getIncludeDateTime();
  void setIncludeDateTime(TriState value);

  TriState getUseAlert();
  void setUseAlert(TriState value);
}
