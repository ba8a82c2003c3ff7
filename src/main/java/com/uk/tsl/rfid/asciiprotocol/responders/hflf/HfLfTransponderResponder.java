package com.uk.tsl.rfid.asciiprotocol.responders.hflf;

import com.uk.tsl.rfid.asciiprotocol.Constants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

/**
 * Parses the transponder data response lines to create HfLfTransponderData
 */
public class HfLfTransponderResponder
{
	private String identifier;
	private String tagTypeDescription;
	
	private Date timestamp;
	private String data;
	
	private IHfLfTransponderReceivedDelegate transponderReceivedHandler;
	
	/**
	 * Keys seen for the transponder being assembled; a repeat of any of them marks the start of
	 * the next transponder. DT is never added here, so a timestamp on its own neither ends a
	 * transponder nor counts as one.
	 */
	private final HashSet receivedKeys = new HashSet();
	
	public HfLfTransponderResponder()
	{
		clearLastResponse();
	}

	
    public String getData()
	{
		return data;
	}
    
	public String getIdentifier()
	{
		return identifier;
	}
    
	public String getTagTypeDescription()
	{
		return tagTypeDescription;
	}
    
    public final Date getTimestamp()
	{
		return timestamp;
	}
    
    /**
	 * Gets the delegate that is called when new transponder data is received
	 */
	public IHfLfTransponderReceivedDelegate getTransponderReceivedHandler()
	{
		return transponderReceivedHandler;
	}
    
    
    private void setData(String value)
	{
		data = value;
	}
    private void setIdentifier(String value)
	{
		identifier = value;
	}
    private void setTagTypeDescription(String value)
	{
		tagTypeDescription = value;
	}
    private void setTimestamp(Date value)
	{
		timestamp = value;
	}

    
    
    /**
     * Resets the per-transponder fields and the seen keys. The timestamp is left as is, so one DT
     * line applies to every following transponder until transponderComplete(false) clears it.
     */
    public final void clearLastResponse()
	{
		setIdentifier("");
		setTagTypeDescription(null);
		setData(null);

		receivedKeys.clear();
	}


	/**
	 * Processes the received line.
	 * 
	 * Entities are collected into transponder data and this is passed to the transponder received delegate upon completion.
	 * 
	 * Note: If a received line is received that has key that has already been set then it is assumed to be part of the next transponder results. This means that 
	 * the previous transponder data is signaled as being complete by this method before the line is processed.
	 * 
	 * 
	 * @param key
	 *            - The key from the received line
	 * @param receivedLine
	 *            - The remainder of the received line
	 * @return True if the entity is a recognized transponder result key, otherwise false
	 */
	public final boolean processReceivedLine(String key, String receivedLine)
	{
		boolean haveEntity = false;
		
		// If this entity has been received this transponder result is complete
		if (receivedKeys.contains(key))
		{
			// There is a new transponder (and the start of the next one)
			transponderComplete(true);
		}

		// OK and ER both end the command: pending data is sent with inProgress false, the
		// timestamp is cleared, and neither counts as a transponder key.
		if ("OK".equals(key))
		{
			// The command is complete - nothing more to do here
			transponderComplete(false);
			haveEntity = false;
		}
		else if ("ER".equals(key))
		{
			// The command is complete - nothing more to do here
			transponderComplete(false);
			haveEntity = false;
		}
		else
		{
			haveEntity = true;
			if ("DT".equals(key))
			{
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Constants.COMMAND_LOCALE);
			
				// Parse the string
				try
				{
					setTimestamp(dateFormat.parse(receivedLine));
				}
				catch (ParseException e)
				{
					// Unparseable text leaves the timestamp null instead of failing the line.
					setTimestamp(null);
				}
				// Returns early, so DT is never recorded in receivedKeys.
				return haveEntity;
			}
			else if ("ID".equals(key))
			{
				setIdentifier(receivedLine);
			}
			else if ("TT".equals(key))
			{
				setTagTypeDescription(receivedLine);
			}
			else if ("RM".equals(key) || "DE".equals(key))
			{ // two keys for the same field
				setData(receivedLine);
			}
			else
			{
				haveEntity = false;
			}
			
			if (haveEntity)
			{
				receivedKeys.add(key);
			}
		}

		return haveEntity;
	}

	/**
	 * Sets the delegate that is called when new transponder data is received
	 * 
	 * @param transponderHandler
	 *            - the handler to use, or null to remove it
	 */
	public void setTransponderReceivedHandler(IHfLfTransponderReceivedDelegate transponderHandler)
	{
		transponderReceivedHandler = transponderHandler;
	}
	
	
	/**
	 * Completes the current transponder data including sending it to any listeners. This is called when a new transponder key is found
	 * or when the command completes.
	 * 
	 * If the command has completed (as determined by the transponderInProgress parameter) 
	 * then the timestamp is reset, otherwise it is kept for the following transponder.
	 * 
	 * @param transponderInProgress
	 *            - True if the transponder data response is *not* complete
	 */
	public final void transponderComplete(boolean transponderInProgress)
	{
		// Nothing is sent when no keyed field arrived since the last clear, for example a bare OK.
		boolean haveLastResponse = !receivedKeys.isEmpty();
		
		// Collect details and send
		if (haveLastResponse && transponderReceivedHandler != null)
		{
			HfLfTransponderData transponder = new HfLfTransponderData(getIdentifier(), getTagTypeDescription(), getTimestamp(), getData());
			transponderReceivedHandler.transponderReceived(transponder, transponderInProgress);
		}

		// Fields are cleared even when there is no handler, so data that was never delivered is
		// dropped.
		clearLastResponse();

		if (!transponderInProgress)
		{
			// Clear the timestamp when the command has completed 
			setTimestamp(null);
		}
	}
    

}
