/*
 * Three counts that can halt an operation: tags, rounds and duration.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

/**
 * Conditions that end an operation; negative means not sent.
 */
public interface IStopConditionParameters
{
  int getHaltOnTags();
  void setHaltOnTags(int value);

  int getHaltOnRounds();
  void setHaltOnRounds(int value);

  int getHaltOnDuration();
  void setHaltOnDuration(int value);
}
