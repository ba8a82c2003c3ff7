/*
 * Read and set by QueryParameters; each value is an enumeration constant, and null leaves that
 * switch off the command line.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.enumerations.QuerySelect;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QuerySession;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QueryTarget;

/**
 * The transponders a query addresses.
 */
public interface IQueryParameters
{
  QuerySelect getQuerySelect();
  void setQuerySelect(QuerySelect value);

  QuerySession getQuerySession();
  void setQuerySession(QuerySession value);

  QueryTarget getQueryTarget();
  void setQueryTarget(QueryTarget value);
}
