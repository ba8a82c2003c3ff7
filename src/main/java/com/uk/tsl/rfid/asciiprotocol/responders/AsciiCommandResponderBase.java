/*
 * Tracks one command's reply as lines arrive from the reader's responder chain. The public
 * processReceivedLine splits each line into tag and value and passes them to the protected
 * overload, which subclasses extend. A "CS:" echo naming this command resets the state and opens
 * the response; lines after that are accepted until "OK:" or "ER:" calls commandComplete.
 * commandComplete runs the responseDidFinish hook and then sets responseFinished, which another
 * thread may be polling. responseDidStart, responseDidReceiveParameter and responseDidFinish are
 * hooks that subclasses fill in.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the responders that handle the reply to one command. A reply starts with the "CS:" echo
 * of the command line, whose switches are handed back to responseDidReceiveParameter, and ends with
 * "OK:" or "ER: code"; "ME:" lines add to the messages. Each line is split at its first ':' into a
 * tag and a value.
 */
public abstract class AsciiCommandResponderBase implements IAsciiCommandResponder
{
    private final String commandIdentifier;
    /**
     * Off by default, so unknown echoed switches are silently ignored.
     */
    private boolean strictMode = false;

    /**
     * The response and messages lists are handed out live by their getters and are emptied in
     * place by clearLastResponse.
     */
    private final ArrayList<String> response = new ArrayList<String>();
    private final ArrayList<String> messages = new ArrayList<String>();
    private String errorCode;
    /**
     * True only between a matching "CS:" echo and its closing "OK:" or "ER:". Other lines are
     * ignored while it is false.
     */
    private boolean successful;
    private boolean responseStarted;
    // Read by the executing thread while the dispatching thread sets it
    private volatile boolean responseFinished;

    protected AsciiCommandResponderBase()
    {
        // With a null identifier, no "CS:" echo ever matches, so this responder never starts a
        // response on its own.
        this(null);
    }

    protected AsciiCommandResponderBase(String commandIdentifier)
    {
        this.commandIdentifier = commandIdentifier;
    }

    public String getCommandName()
    {
        // The command's name is the runtime subclass's simple name.
        return getClass().getSimpleName();
    }

    /**
     * The command text, e.g. ".bl", that starts this command's line and its "CS:" echo
     */
    public String getCommandIdentifier()
    {
        return commandIdentifier;
    }

    /**
     * When strict, an echoed switch that no parser recognises throws
     */
    public boolean getStrictMode()
    {
        return strictMode;
    }

    public void setStrictMode(boolean value)
    {
        strictMode = value;
    }

    public abstract String getCommandLine();

    /**
     * The lines of the last response that were understood
     */
    public List<String> getResponse()
    {
        return response;
    }

    /**
     * The text of the "ME:" lines of the last response
     */
    public List<String> getMessages()
    {
        return messages;
    }

    /**
     * The code of the "ER:" line of the last response, or null
     */
    public String getErrorCode()
    {
        return errorCode;
    }

    protected void setErrorCode(String code)
    {
        errorCode = code;
    }

    /**
     * True when the last response ended with "OK:"
     */
    public boolean isSuccessful()
    {
        return successful;
    }

    @Override
    public boolean isResponseFinished()
    {
        return responseFinished;
    }

    @Override
    public void clearLastResponse()
    {
        // responseFinished is cleared last, together with the rest, so isResponseFinished reads
        // false until the next reply completes.
        response.clear();
        messages.clear();
        errorCode = null;
        successful = false;
        responseStarted = false;
        responseFinished = false;
    }

    @Override
    public boolean processReceivedLine(String line, boolean moreAvailable) throws Exception
    {
        // Line terminators are dropped, and an empty line is left alone
        String text = line.trim();
        // A blank line returns false, so it passes on down the chain.
        if (text.length() == 0)
        {
            return false;
        }
        // The line is split at its first colon only. "ER: 005" gives tag "ER" and value "005",
        // "OK:" gives "OK" and an empty value, and text with no colon becomes the tag with an
        // empty value.
        int colon = text.indexOf(':');
        String tag = colon < 0 ? text : text.substring(0, colon).trim();
        String value = colon < 0 ? "" : text.substring(colon + 1);
        // Only one leading space is removed, and only from the value; any trailing text is kept as
        // received.
        if (value.startsWith(" "))
        {
            value = value.substring(1);
        }
        return processReceivedLine(text, tag, value, moreAvailable);
    }

    /**
     * Handles the lines every command reply has: the "CS:" echo, "OK:", "ER:" and "ME:"
     * @return true if the line was handled
     */
    protected boolean processReceivedLine(String line, String tag, String value, boolean moreAvailable) throws Exception
    {
        if ("CS".equals(tag))
        {
            // The echo must start with this command's identifier, so another command's "CS:" line
            // falls through to the rest of the chain.
            if (getCommandIdentifier() == null || !value.startsWith(getCommandIdentifier()))
            {
                return false;
            }
            // The old state is cleared before the start flag is set, so a previous reply's results
            // never mix with this one.
            clearLastResponse();
            setResponseStarted(true);
            responseDidStart();
            appendToResponse(line);

            // The identifier is cut off and the rest is split at dashes. For ".iv -ht5 -hr2", the
            // pieces trim to "", "ht5" and "hr2", and the empty piece is skipped.
            for (String parameter : value.substring(getCommandIdentifier().length()).split("-"))
            {
                String text = parameter.trim();
                if (text.length() > 0 && !responseDidReceiveParameter(text) && getStrictMode())
                {
                    throw new IllegalArgumentException(String.format("Unrecognised parameter '%s' in: %s", text, line));
                }
            }
            return true;
        }

        // Lines arriving before this command's echo are not part of its reply and are left for
        // others.
        if (!getResponseStarted())
        {
            return false;
        }
        if ("OK".equals(tag))
        {
            appendToResponse(line);
            commandComplete(true);
        }
        else if ("ER".equals(tag))
        {
            // The error code is trimmed before the line is recorded, and commandComplete(false)
            // then marks the reply as failed.
            setErrorCode(value.trim());
            appendToResponse(line);
            commandComplete(false);
        }
        else if ("ME".equals(tag))
        {
            // "ME:" values are kept only in messages, not in response, and they do not end the
            // reply.
            appendToMessages(value);
        }
        else
        {
            // Unknown tags return false, so an overriding subclass can handle them after calling
            // this method.
            return false;
        }
        return true;
    }

    /**
     * Called with each switch echoed in the "CS:" line, without its dash
     * @return true if the switch was recognised
     */
    protected boolean responseDidReceiveParameter(String parameter)
    {
        return false;
    }

    /**
     * Called when the response starts
     */
    protected void responseDidStart()
    {
    }

    /**
     * Called when the response ends, before it is marked finished
     */
    protected void responseDidFinish(boolean success)
    {
    }

    /**
     * Ends the response with the given result
     */
    protected void commandComplete(boolean success)
    {
        // successful is set and the hook runs before the volatile responseFinished write, so a
        // thread that sees finished also sees the result and whatever the hook stored.
        successful = success;
        setResponseStarted(false);
        responseDidFinish(success);
        responseFinished = true;
    }

    protected boolean getResponseStarted()
    {
        return responseStarted;
    }

    protected void setResponseStarted(boolean value)
    {
        responseStarted = value;
    }

    protected void appendToResponse(String line)
    {
        response.add(line);
    }

    protected void appendToMessages(String text)
    {
        messages.add(text);
    }
}
