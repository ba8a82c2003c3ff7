/*
 * Four TriState switches, each null when not specified, plus the access password held as a plain
 * string.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

/**
 * What each transponder report includes, and the access password of the transponders.
 */
public interface ITransponderParameters
{
  TriState getIncludeChecksum();
  void setIncludeChecksum(TriState value);

  TriState getIncludeIndex();
  void setIncludeIndex(TriState value);

  TriState getIncludePC();
  void setIncludePC(TriState value);

  TriState getIncludeTransponderRssi();
  void setIncludeTransponderRssi(TriState value);

  String getAccessPassword();
  void setAccessPassword(String value);
}
