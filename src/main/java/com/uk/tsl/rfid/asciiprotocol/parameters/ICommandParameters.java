/*
 * The implements methods tell whether a command supports each switch. Each value is a TriState, so
 * null means that switch is not specified.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

/**
 * Options shared by most commands: take no action (-n), read parameters (-p) and reset parameters (-x).
 */
public interface ICommandParameters
{
  boolean implementsReadParameters();
  boolean implementsResetParameters();
  boolean implementsTakeNoAction();

  TriState getReadParameters();
  void setReadParameters(TriState value);

  TriState getResetParameters();
  void setResetParameters(TriState value);

  TriState getTakeNoAction();
  void setTakeNoAction(TriState value);
}
