/*
 * Holds the additional-select TriState used by AdditionalSelectControlParameters.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

public interface IAdditionalSelectControlParameters
{
  TriState getAdditionalSelectEnabled();
  void setAdditionalSelectEnabled( TriState yesOrNo);

}
