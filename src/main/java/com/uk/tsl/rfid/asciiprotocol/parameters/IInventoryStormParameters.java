package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.enumerations.storm.DatastoreUse;

/**
 * Getters and setters for inventory tuning values: Q range and minimum-Q cycles, a query limit, a
 * pause after selects, datastore use, Q-change and dual-target switches, RF mode and tag reports.
 */
public interface IInventoryStormParameters
{
  
  int getMinQValue();

  void setMinQValue(int value);

  int getMaxQValue();

  void setMaxQValue(int value);

  int getNumberOfMinQCycles();

  void setNumberOfMinQCycles(int value);

  int getMaxQueriesSinceValidEPC();

  void setMaxQueriesSinceValidEPC(int value);

  int getPauseAfterSelects();

  void setPauseAfterSelects(int value);

  DatastoreUse getDatastoreUseDuringProcessing();

  void setDatastoreUseDuringProcessing(DatastoreUse datastoreUseDuringProcessing);

  TriState getQIncreaseUsesQuery();

  void setQIncreaseUsesQuery(TriState qIncreaseUsesQuery);

  TriState getQDecreaseUsesQuery();

  void setQDecreaseUsesQuery(TriState qDecreaseUsesQuery);

  TriState getDualTarget();

  void setDualTarget(TriState dualTarget);

  int getRFMode();

  void setRFMode(int rFMode);

  /**
   * This is a nullable Integer, unlike the int members, so it can hold null to mean no value.
   */
  Integer getTagReports();

  void setTagReports(Integer tagReports);
}
