/*
 * Both values are enumeration constants whose NOT_SPECIFIED is null, so an unset action or target
 * is a null reference.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.enumerations.SelectAction;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SelectTarget;

/**
 * What a select does and which flag it changes.
 */
public interface ISelectControlParameters
{
  SelectAction getSelectAction();
  void setSelectAction(SelectAction value);

  SelectTarget getSelectTarget();
  void setSelectTarget(SelectTarget value);
}
