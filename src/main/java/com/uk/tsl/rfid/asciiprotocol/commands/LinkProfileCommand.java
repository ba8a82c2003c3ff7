package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;

/**
 * A command to support the link profile (.lp) command.
 */
public class LinkProfileCommand extends AsciiSelfResponderCommandBase
{
	private int profile = -1;

	/**
	 * Constructs a new link profile command
	 */
	public LinkProfileCommand() {
		super( ".lp" );
	}

	/**
	 * Create a ResponderCommand that can be executed synchronously.
	 * This Responder will handle and make available any response received.
	 */
	public static LinkProfileCommand synchronousCommand()
	{
		LinkProfileCommand command = new LinkProfileCommand();
		command.setSynchronousCommandResponder( command );
		return command;
	}

	/**
	 * Writes the device command and any parameters directly into the StringBuilder.
	 * 
	 * @param commandBuilder the StringBuilder to write into
	 */
	@Override
	protected void buildCommandLine( StringBuilder commandBuilder )
	{
		super.buildCommandLine( commandBuilder );
		// A negative profile, including the initial -1, omits the -s parameter. Once a reply has
		// set the profile, reusing this command sends that value back as -s.
		if(getProfile() >= 0)
		{
			// Uses the command locale so digits stay ASCII, e.g. profile 2 appends "-s2".
			commandBuilder.append( String.format( Constants.COMMAND_LOCALE, "-s%d", getProfile() ) );
		}
	}

	public final int getProfile()
	{
		return this.profile;
	}

    /**
     * Responder method to handle and process any received lines.
     * 
     * This method is called on the ResponderThread.
     * 
     * @parameter line the complete line received from the device.
     * @parameter tag content before the ':'
     * @parameter value content after the ':'
     * @parameters hasMoreLines is true if there are more lines to be read immediately after this one.
     * 
     * @return true if the line was processed.
     * @throws Exception
     */
    @Override
    protected boolean processReceivedLine( String line, String tag, String value, boolean hasMoreLines ) throws Exception
    {
    	// Lines the base class accepts never reach the LP parsing below.
    	if( super.processReceivedLine( line, tag, value, hasMoreLines) )
    	{
    		// Call the base first.
    		return true;
    	}
     
		// The tag match is case-sensitive. A value that is not an integer after trimming makes
		// this method throw NumberFormatException.
		if("LP".equals(tag))
		{
			// Parse the link profile
			setProfile(Integer.parseInt(value.trim()));
			
			// Remember it for other code.
			appendToResponse(line);
			return true;
		}
		
		// Failed to process
    	return false;
    }

	public final void setProfile( int profile )
	{
		this.profile = profile;
	}
}
