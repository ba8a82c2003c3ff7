package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.enumerations.ChargeState;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.parameters.BatteryHealthData;
import com.uk.tsl.rfid.asciiprotocol.parameters.BatteryServiceData;
import com.uk.tsl.rfid.asciiprotocol.parameters.CommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;

/**
 * Class implementing the .bl command to read the battery status
 */
public class BatteryStatusCommand extends AsciiSelfResponderCommandBase implements ICommandParameters
{
	private TriState readParameters;
	private TriState resetParameters;
	private TriState takeNoAction;
	
	private BatteryHealthData batteryHealthData;                    ///< Set by the returned .bl command BH data
	private BatteryServiceData batteryServiceData;                  ///< Set by the returned .bl command BS data
	private int batteryLevel;                                       ///< Set from the returned .bl command BP data, -1 if not set
	private ChargeState chargeStatus;                               ///< Set from the returned .bl command CH data
	private TriState asynchronousReportingEnabled;					///< Selects whether asynchronous reporting should be enabled. If not specified then the existing state is not changed.
	private TriState readBatteryData;                               ///< If set the .bl command is sent with the -bh parameter

	/**
	 * Returns the battery level on the last command response
	 * @return Battery level in %
	 */
	public final int getBatteryLevel() {
		return batteryLevel;
	}
	
	private void setBatteryLevel(int value) {
		this.batteryLevel = value;
	}
	
	/**
	 * Returns the battery health data on the last command response
	 * @return BatteryHealthData instance
	 */
	public BatteryHealthData getBatteryHealthData() {
		return batteryHealthData;
	}

	private void setBatteryHealthData(BatteryHealthData batteryHealthData) {
		this.batteryHealthData = batteryHealthData;
	}

	/**
	 * Returns the battery service data on the last command response
	 * @return BatteryServiceData instance
	 */
	public BatteryServiceData getBatteryServiceData() {
		return batteryServiceData;
	}

	private void setBatteryServiceData(BatteryServiceData batteryServiceData) {
		this.batteryServiceData = batteryServiceData;
	}

	/**
	 * Returns the chargeStatus on the last command response
	 * @return Charge status
	 */
	public final ChargeState getChargeStatus() {
		return chargeStatus;
	}

	private void setChargeStatus(ChargeState value) {
		this.chargeStatus = value;
	}

	/**
	 * Selects whether to return battery health information in the response to the command
	 * @return State
	 */
	public final TriState getReadBatteryData() {
		return readBatteryData;
	}

	/**
	 * Sets whether to return battery health information in the response to the command
	 */

	public final void setReadBatteryData(TriState value) {
		this.readBatteryData = value;
	}

	/**
	 * Selects whether asynchronous reporting should be enabled
	 * If not specified then the existing state is not changed.
	 * @return State
	 */
	public final TriState getAsynchronousReportingEnabled() {
		return asynchronousReportingEnabled;
	}

	/**
	 * Sets whether asynchronous reporting should be enabled
	 * If not specified then the existing state is not changed.
	 */
	public final void setAsynchronousReportingEnabled(TriState value) {
		this.asynchronousReportingEnabled = value;
	}
		
	/**
	 * Constructs an instance that can be configured and executed
	 */
	public BatteryStatusCommand()
	{
		super(".bl");
		
    	// The shared parameter defaults are applied first, then the fields that belong to this
    	// command are initialised below.
    	CommandParameters.setDefaultParametersFor(this);
    	
    	// -1 marks that no BP line has been received yet.
    	batteryLevel = -1;
    	chargeStatus = ChargeState.NOT_SPECIFIED;
    	readBatteryData = asynchronousReportingEnabled = TriState.NOT_SPECIFIED;
	}
			
	/**
	 * Static factory method to create a BatteryStatus synchronous command instance
	 * Uses this command instance as both the command and response handler
	 * @return new BatteryStatusCommand instance
	 */
	public static BatteryStatusCommand synchronousCommand()
	{
		BatteryStatusCommand command = new BatteryStatusCommand();
		// The same instance sends the command and parses the reply, so the parsed values are read
		// back from this object after execution.
		command.setSynchronousCommandResponder(command);
		
		return command;
	}
	
    /**
     * Build the command line string
     * @param sb
     */
    @Override
    protected void buildCommandLine(StringBuilder sb)
    {
    	super.buildCommandLine(sb);
    	// The shared command parameters follow the command name, and the options specific to this
    	// command are appended last.
    	CommandParameters.appendToCommandLine(this, sb);
    	
		// NOT_SPECIFIED leaves -a off the line entirely, so the reader's current reporting state
		// is kept.
		if(getAsynchronousReportingEnabled() != TriState.NOT_SPECIFIED)
		{
			sb.append(String.format(Constants.COMMAND_LOCALE,"-a%s", getAsynchronousReportingEnabled().getArgument()));
		}
		
    	// NO and NOT_SPECIFIED both omit -bh, so the two cannot be told apart on the wire.
    	if( getReadBatteryData() == TriState.YES)
    	{
    		// Add the parameter if this is active
    		sb.append("-bh");
    	}
    }
	
	@Override
	public void clearLastResponse()
	{
		super.clearLastResponse();
		
		setBatteryLevel(-1);
		// Health and service data stay null until BH or BS lines arrive in the next response.
		setBatteryHealthData(null);
		setBatteryServiceData(null);
	}

	/**
     * Process a response line
     */
	@Override
	protected boolean processReceivedLine(String line, String name, String value, boolean moreAvailable) throws Exception {
		// The base class gets the first chance at every line. Only lines it does not claim are
		// matched against BP, CH, BH and BS here.
		if( super.processReceivedLine(line, name, value, moreAvailable) )
		{
			return true;
		}

		// BP values carry a trailing percent sign, so "85%" gives 85. A value with no '%' makes
		// indexOf return -1, and substring then throws.
		if( "BP".equals(name))
		{
			// Raw received data contains %
			setBatteryLevel(Integer.parseInt(value.substring(0, value.indexOf('%'))));
		}
		else if( "CH".equals(name))
		{
			setChargeStatus(ChargeState.Parse(value.trim()));
		}
		else if( "BH".equals(name))
		{
			setBatteryHealthData(BatteryHealthData.parse(value.trim()));
		}
		else if( "BS".equals(name))
		{
			setBatteryServiceData(BatteryServiceData.parse(value.trim()));
		}
		else
		{
			// Unrecognised lines return false without being appended, so they are left for further
			// processing.
			return false;
		}

		// Only the four recognised line types are added to the response text.
		appendToResponse(line);
		return true;
	}
	
	/**
	 * For parsing specific parameters in the command response
	 * @param value
	 */
	@Override
	protected boolean responseDidReceiveParameter(String value) {
		
		// Shared command parameters are tried before the options specific to this command.
		if( CommandParameters.parseParameterFor(this, value) )
		{
			return true;
		}
		
		// Empty or single-character values go straight to the base class, so a bare "a" is never
		// taken as the asynchronous reporting flag.
		if( value.length() <= 1)
		{
			return super.responseDidReceiveParameter(value);
		}

		if(value.startsWith("a"))
		{
			// Everything after the leading 'a' is parsed as the TriState argument.
			setAsynchronousReportingEnabled(TriState.Parse(value.substring(1)));
		}
		else if( value.startsWith("bh"))
		{
			// The echoed "bh" carries no argument, so its presence can only mean YES. This mirrors
			// buildCommandLine, which emits -bh only for YES.
			setReadBatteryData(TriState.YES);
		}
		else
		{
			return super.responseDidReceiveParameter(value);
		}

		return true;
	}
	

    /**
     * Support for ICommandParameters
     * @return true
     */
    @Override
    public final boolean implementsReadParameters()
    {
    	return true;
    }
    /**
     * Support for ICommandParameters
     * @return true
     */
    @Override
    public final boolean implementsResetParameters()
    {
    	return true;
    }
    /**
     * Support for ICommandParameters
     * @return true
     */
    @Override
    public final boolean implementsTakeNoAction()
    {
    	return true;
    }

    /**
     * Get the ResetParameters state of this command
     * Only valid if implementsResetParameters is true
     * @return TriState ResetParameters state value or NOT_SPECIFIED if there is none
     */
	@Override
	public final TriState getResetParameters() {
	       return resetParameters;
	}

    /**
     * Set the state of this commands ResetParameters state
     *  Only valid if implementsResetParameters is true
     */
	@Override
	public final void setResetParameters(TriState value) {
		resetParameters = value;
	}

    /**
     * Get the ReadParameters state of this command
     * Only valid if implementsReadParameters is true
     * @return TriState ReadParameters state value or NOT_SPECIFIED if there is none
     */
	@Override
	public final TriState getReadParameters() {
		return readParameters;
	}

    /**
     * Set the state of this commands ReadParameters state
     *  Only valid if implementsReadParameters is true
     */
	@Override
	public final void setReadParameters(TriState value) {
		readParameters = value;
	}

    /**
     * Get the TakeNoAction state of this command
     * Only valid if implementsTakeNoAction is true
     * @return TriState TakeNoAction state value or NOT_SPECIFIED if there is none
     */
	@Override
	public final TriState getTakeNoAction() {
		return takeNoAction;
	}

    /**
     * Set the state of this commands TakeNoAction state
     *  Only valid if implementsTakeNoAction is true
     */
	@Override
	public final void setTakeNoAction(TriState value) {
		takeNoAction = value;
	}
}
