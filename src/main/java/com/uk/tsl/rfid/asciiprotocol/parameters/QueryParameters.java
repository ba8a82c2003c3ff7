/*
 * Writes the select, session and target of an IQueryParameters as switches with no separator
 * between them. Any of them can be read back from switch text, and a reset sets all three to null.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.enumerations.QuerySelect;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QuerySession;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QueryTarget;

/**
 * Static helpers that write, parse and reset the query switches: select "-ql", session "-qs" and target "-qt".
 */
public final class QueryParameters
{
  public static void appendToCommandLine(IQueryParameters parameters, StringBuilder commandLine)
  {
    // Each test is a null check, since every NOT_SPECIFIED is null; ALL, SESSION_1 and TARGET_B
    // write "-qlall-qss1-qtb".
    if (parameters.getQuerySelect() != QuerySelect.NOT_SPECIFIED)
    {
      commandLine.append("-ql").append(parameters.getQuerySelect().getArgument());
    }
    if (parameters.getQuerySession() != QuerySession.NOT_SPECIFIED)
    {
      commandLine.append("-qs").append(parameters.getQuerySession().getArgument());
    }
    if (parameters.getQueryTarget() != QueryTarget.NOT_SPECIFIED)
    {
      commandLine.append("-qt").append(parameters.getQueryTarget().getArgument());
    }
  }

  public static boolean parseParameterFor(IQueryParameters parameters, String text)
  {
    // The text arrives without its dash; the rest after the switch letters is the value.
    if (text.startsWith("ql"))
    {
      // Parse trims, so "ql sl" gives SELECTED; an unknown code throws IllegalArgumentException.
      parameters.setQuerySelect(QuerySelect.Parse(text.substring(2)));
      return true;
    }
    else if (text.startsWith("qs"))
    {
      parameters.setQuerySession(QuerySession.Parse(text.substring(2)));
      return true;
    }
    else if (text.startsWith("qt"))
    {
      parameters.setQueryTarget(QueryTarget.Parse(text.substring(2)));
      return true;
    }
    // Other text, such as "qa", returns false and leaves every value unchanged.
    return false;
  }

  public static void setDefaultParametersFor(IQueryParameters parameters)
  {
    // After this, appendToCommandLine writes nothing for a query.
    parameters.setQuerySelect(QuerySelect.NOT_SPECIFIED);
    parameters.setQuerySession(QuerySession.NOT_SPECIFIED);
    parameters.setQueryTarget(QueryTarget.NOT_SPECIFIED);
  }
}
