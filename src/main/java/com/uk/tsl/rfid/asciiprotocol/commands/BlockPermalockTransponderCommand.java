package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.enumerations.BlockPermalockMode;
import com.uk.tsl.rfid.asciiprotocol.enumerations.Databank;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QAlgorithm;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QuerySelect;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QuerySession;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QueryTarget;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SelectAction;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SelectTarget;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.parameters.AdditionalSelectControlParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.AntennaParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.CommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.IAdditionalSelectControlParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.IAntennaParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.IQAlgorithmParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.IQueryParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.IResponseParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ISelectControlParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ISelectMaskParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.IStopConditionParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ITransponderParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.QAlgorithmParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.QueryParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ResponseParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.SelectControlParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.SelectMaskParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.StopConditionParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.TransponderParameters;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;
import com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.BankSlot;
import com.uk.tsl.utils.HexEncoding;

/**
 * Implements the .bp block permalock command. It combines the standard tag selection, query,
 * antenna and response parameter groups with its own mode, offset, length and mask options.
 * Transponder lines in the reply are parsed by a TransponderResponder and forwarded one by one to
 * an optional delegate.
 */
public class BlockPermalockTransponderCommand extends AsciiSelfResponderCommandBase
							implements	IAntennaParameters, ICommandParameters, IQAlgorithmParameters, IQueryParameters, IResponseParameters, 
									    ISelectControlParameters, ISelectMaskParameters, IAdditionalSelectControlParameters,
									    ITransponderParameters, ITransponderReceivedDelegate, IStopConditionParameters 
{	
	private TriState readParameters;
    private TriState resetParameters;
    private TriState takeNoAction;
	private TriState includePC;
	private TriState includeTransponderRssi;
	private TriState includeDateTime;
	private TriState includeIndex;
	private TriState includeChecksum;
	private QuerySelect querySelect;
	private QuerySession querySession;
	private QueryTarget queryTarget;
	private QAlgorithm qAlgorithm;
	private int qValue;
	private SelectAction selectAction;
	private Databank selectBank;
	private String selectData;
	private int selectLength;
	private int selectOffset;
	private SelectTarget selectTarget;
	private int outputPower;
	private String accessPassword;
	private TriState useAlert;
    /**
     * Stop conditions start at -1. StopConditionParameters.setDefaultParametersFor in the
     * constructor runs after this and may replace them.
     */
    private int haltOnTags = -1;
    private int haltOnRounds = -1;
    private int haltOnDuration = -1;
    private ITransponderReceivedDelegate transponderReceivedDelegate;

		
	private TriState additionalSelectEnabled;  ///< Whether an additional Select is used
	private TriState inventoryOnly; ///< Whether the Inventory only mode is used

	private BlockPermalockMode mode;
	
	private byte[] mask;               ///< Mask data
	private int offset;                 ///< The offset to the target data
	private int length;                 ///< The length of the target data

	private TransponderResponder transponderResponder;
	
	/**
	 * Sets whether the CRC is included in the response
	 * @return CRC included state
	 */
	@Override
	public final TriState getIncludeChecksum()
	{
		return includeChecksum;
	}

	/**
	 * Set whether the CRC is included in the data
	 */
	@Override
	public final void setIncludeChecksum(TriState value)
	{
		includeChecksum = value;
	}

	/**
	 * Sets whether the transponder index number is included in the response
	 * @return transponder index number included state
	 */
	@Override
	public final TriState getIncludeIndex()
	{
		return includeIndex;
	}
	/**
	 * Set whether the transponder index number is included in the response
	 */
	@Override
	public final void setIncludeIndex(TriState value)
	{
		includeIndex = value;
	}

    /**
	 * Get whether an additional Select is enabled
	 */
	@Override
	public final TriState getAdditionalSelectEnabled() {
        return additionalSelectEnabled;
    }

    /**
     * Set whether an additional Select is enabled
     */
	@Override
	public final void setAdditionalSelectEnabled(TriState value) {
        this.additionalSelectEnabled = value;
    }
	
    /**
     * Return if responses will include PC if available
     * @return True to include PC in the response, False otherwise
     */
	@Override
	public final TriState getIncludePC()
	{
		return includePC;
	}

	/**
	 * If true then include the PC in the response if available
	 * @param value True to include PC in the response, False otherwise
	 */
	@Override
	public final void setIncludePC(TriState value)
	{		
		includePC = value;
	}

	/**
	 * Returns whether the response includes the transponders RSSI.
	 * @return True to include RSSI in the response, False otherwise
	 */
	@Override
	public final TriState getIncludeTransponderRssi()
	{		
		return includeTransponderRssi;
	}

	/**
	 * Specifies whether the response should include the transponders RSSI.
	 * @param value
	 */
	@Override
	public final void setIncludeTransponderRssi(TriState value)
	{		
		includeTransponderRssi = value;
	}
	
	/**
	 * Returns whether the response includes the date and time on the reader
	 * @return Whether the time and date are included
	 */
	@Override
	public final TriState getIncludeDateTime()
	{
		return includeDateTime;
	}
	/**
	 * Specifies whether the response should include the date and time on the reader
	 * @param value
	 */
	@Override
	public final void setIncludeDateTime(TriState value)
	{
		includeDateTime = value;
	}
	
	/**
	 * Get the access password used by this command
	 * @return the access password string
	 */
	@Override
	public final String getAccessPassword()
	{
		return accessPassword;
	}

	/**
	 * Sets the access password to enable access to locked transponders - eg '01234567' 
	 * @param value the password to set
	 */
	@Override
	public final void setAccessPassword(String value)
	{
		accessPassword = value;
	}
	
	
	/**
	 * Get whether to use any stored alert patterns
	 * @return TriState value indicating whether AlertPatterns should be used or is not set
	 */
	@Override
	public final TriState getUseAlert()
	{
		return useAlert;
	}
	
	/**
	 * Set whether to use any stored alert patterns
	 * @param value True to use AlertPatterns, False otherwise
	 */
	@Override
	public final void setUseAlert(TriState value)
	{		
		useAlert = value;
	}
	
	/**
	 * Get the power to use in this command in dBm
	 * @return Power in dBm
	 */
	@Override
	public final int getOutputPower()
	{
		return outputPower;
	}
	
	/**
	 * Sets the power for this command in dBm
	 * @param value The power in dBm
	 */
	@Override
	public final void setOutputPower(int value)
	{
		outputPower = value;
	}

    /**
     * Get the select offset used in this command
     * @return the offset value
     */
	@Override
	public final int getSelectOffset()
	{
		return selectOffset;
	}

    /**
     * Set the select offset used in this command
     * @param value selection start offset
     */
	@Override
	public final void setSelectOffset(int value)
	{
		selectOffset = value;
	}
	
	/**
	 * Get the querySelect setting of this command 
	 * @return the querySelect setting of this command 
	 */
	@Override
	public final QuerySelect getQuerySelect()
	{
		return querySelect;
	}
	
	/**
	 * Set the querySelect used in this command from the enumerated values {@link QuerySelect}.
	 * @param value the querySelect to set for this command
	 */
	@Override
	public final void setQuerySelect(QuerySelect value)
	{
		querySelect = value;
	}
	
    /**
     * Get the block permalock mode
     * @return the mode
     */
    public BlockPermalockMode getMode()
    {
        return mode;
    }
    /**
     * Set the block permalock mode
     * @param mode the mode to set
     */
    public void setMode(BlockPermalockMode mode)
    {
        this.mode = mode;
    }

	/**
	 * Get the querySession setting of this command 
	 * @return the querySession setting of this command 
	 */
	@Override
	public final QuerySession getQuerySession()
	{
		return querySession;
	}
	
	/**
	 * Set the querySession used in this command from the enumerated values {@link QuerySession}.
	 * @param value the querySession to set for this command
	 */
	@Override
	public final void setQuerySession(QuerySession value)
	{
		querySession = value;
	}

	/**
	 * Get the queryTarget setting of this command 
	 * @return The queryTarget setting of this command 
	 */
	@Override
	public final QueryTarget getQueryTarget()
	{
		return queryTarget;
	}
	
	/**
	 * Set the queryTarget used in this command
	 * @param value the queryTarget to set for this command 
	 */
	@Override
	public final void setQueryTarget(QueryTarget value)
	{
		queryTarget = value;
	}
	
    /**
     * Get the Q value used in this command
     * @return the qValue
     */
	@Override
	public final int getQValue()
	{
		return qValue;
	}

    /**
     * Set the Q value used in this command
     * @param value the qValue to set
     */
    @Override
    public final void setQValue(int value)
    {
        qValue = value;
    }	

	/**
	 * Get the QAlgorithm setting for this command
	 * @return The QAlgorithm set for this command
	 */
    @Override
    public final QAlgorithm getQAlgorithm()
    {
        return qAlgorithm;
    }
    
	/**
	 * Set the QAlgorithm for this command
	 * @param value The QAlgorithm to set
	 */
    @Override
    public final void setQAlgorithm(QAlgorithm value)
    {
        qAlgorithm = value;
    }



    /**
     * Get the SelectAction setting
     * @return the SelectAction setting
     */
	@Override
	public final SelectAction getSelectAction()
	{
		return selectAction;
	}
	
    /**
     * Set the SelectAction used in this command
     * @param value the SelectAction to set
     */
	@Override
	public final void setSelectAction(SelectAction value)
	{
		selectAction = value;
	}


	/**
	 * Get the SelectBank setting used in this command 
	 * @return the SelectBank setting used in this command 
	 */
    @Override
    public final Databank getSelectBank()
    {
        return selectBank;
    }
	
	/**
	 * Set the SelectBank setting used in this command
	 * @param value the SelectBank to set for this command
	 */
	@Override
	public final void setSelectBank(Databank value)
	{
		selectBank = value;
	}
	
    /**
     * Get the SelectTarget setting for this command
     * @return the SelectTarget setting used in this command
     */
	@Override
	public final SelectTarget getSelectTarget()
	{
		return selectTarget;
	}
	
    /**
     * Set the SelectTarget setting used in this command from the enumerated values {@link SelectTarget}
     * @param value the selectTarget to set
     * @see SelectTarget
     */
	@Override
	public final void setSelectTarget(SelectTarget value)
	{
		selectTarget = value;
	}
	
    /**
     * Get the SelectLength used in this command
     * @return the select length setting
     */
	@Override
	public final int getSelectLength()
	{
		return selectLength;
	}

    /**
     * Set the SelectLength used in this command
     * @param value The select length
     */
	@Override
	public final void setSelectLength(int value)
	{
        selectLength = value;
	}
	
	/**
	 * Get the SelectData setting of this command 
	 * @return the SelectData setting of this command 
	 */
	@Override
	public final String getSelectData()
	{
		return selectData;
	}
	
	/**
	 * Set the select data value of this command
	 * @param value the value to set
	 */
	@Override
	public final void setSelectData(String value)
	{
		selectData = value;
	}

    /**
     * Whether the command's Inventory only mode is being used.
     * @return The TriState specifying whether to use the Inventory only mode.
     */
    public final TriState getInventoryOnly() {
        return inventoryOnly;
    }

    /**
     * Set whether the command's Inventory only mode is used.
     * @param value True to enable the Inventory only mode.
     */
    public final void setInventoryOnly(TriState value) {
        this.inventoryOnly = value;
    }

    /**
     * Get the Offset setting of this command.
     * @return the Offset setting of this command
     */
    public final int getOffset()
    {
        return offset;
    }

    /**
     * Set the Offset used in this command
     * @param value Offset to set for this command
     */
    public final void setOffset(int value)
    {
        offset = value;
    }

    /**
     * Get the Length used in this command.
     * @return the Length used for this command
     */
    public final int getLength()
    {
        return length;
    }

    /**
     * Set the Length used in this command.
     * @param value The Length for this command
     */
    public final void setLength(int value)
    {
        length = value;
    }

    /**
     * Get the Mask setting of this command.
     * @return the Mask setting of this command
     */
    public final byte[] getMask()
    {
        return mask;
    }

    /**
     * Set the Mask used in this command.
     * @param value Mask to set for this command.
     */
    public final void setMask(byte[] value)
    {
        mask = value;
    }

    private void setBankSlot(BankSlot slot) {
        this.bankSlot = slot;
    }
    
    /**
     * Return the delegate notified of each transponder received with this command
     * @return the delegate, or null if none is set
     */
    public final ITransponderReceivedDelegate getTransponderReceivedDelegate()
    {
    	return transponderReceivedDelegate;
    }
    
    /**
     * Setting null stops transponders from being forwarded. Parsing still continues.
     */
    public final void setTransponderReceivedDelegate(ITransponderReceivedDelegate delegate)
    {
    	this.transponderReceivedDelegate = delegate;
    }


	/**
	 * Stop condition: number of tags
	 * @return
	 */
	@Override
	public int getHaltOnTags() {
		return haltOnTags;
	}


	@Override
	public void setHaltOnTags(int numberOfTags) {
		this.haltOnTags = numberOfTags;
	}


	/**
	 * Stop condition: number of rounds
	 * @return
	 */
	@Override
	public int getHaltOnRounds() {
		return haltOnRounds;
	}

	@Override
	public void setHaltOnRounds(int numberOfRounds) {
		this.haltOnRounds = numberOfRounds;
	}

	/**
	 * Stop condition: duration
	 * @return
	 */
	@Override
	public int getHaltOnDuration() {
		return haltOnDuration;
	}

	@Override
	public void setHaltOnDuration(int millisecondsDuration) {
		this.haltOnDuration = millisecondsDuration;
	}

	/**
	 * Construct a command instance
	 */
    public BlockPermalockTransponderCommand()
    {
    	super(".bp");

        // Each parameter group fills in its own defaults. The command-specific fields are
        // initialised afterwards and can be changed later through the setters.
        AntennaParameters.setDefaultParametersFor(this);
        CommandParameters.setDefaultParametersFor(this);
        QAlgorithmParameters.setDefaultParametersFor(this);
        QueryParameters.setDefaultParametersFor(this);
        ResponseParameters.setDefaultParametersFor(this);
        SelectControlParameters.setDefaultParametersFor(this);
        SelectMaskParameters.setDefaultParametersFor(this);
        AdditionalSelectControlParameters.setDefaultParametersFor(this);
        TransponderParameters.setDefaultParametersFor(this);
        StopConditionParameters.setDefaultParametersFor(this);

        transponderReceivedDelegate = null;
        
        // NOT_SPECIFIED, null and -1 each mean the matching option is left out of the command
        // line.
        setMode(BlockPermalockMode.NOT_SPECIFIED);
        setMask(null);
        setOffset(-1);
        setLength(-1);

        inventoryOnly = TriState.NOT_SPECIFIED;
        
    	// The responder hands every parsed transponder back to transponderReceived on this
    	// instance, which passes it on to the delegate.
    	transponderResponder = new TransponderResponder();
    	transponderResponder.setTransponderReceivedHandler(this);        
	}

	/**
	 * Static factory method to create a BlockPermalockTransponder synchronous command instance
	 * Uses this command instance as both the command and response handler
	 * @return new BlockPermalockTransponderCommand instance
	 */
	public static BlockPermalockTransponderCommand synchronousCommand()
	{
		BlockPermalockTransponderCommand command = new BlockPermalockTransponderCommand();
		// The same instance sends the command and parses the reply, so the results are read back
		// from this object after execution.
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
    	// The order of these calls fixes the order of the option groups on the command line.
    	super.buildCommandLine(sb);
    	CommandParameters.appendToCommandLine(this, sb);
    	TransponderParameters.appendToCommandLine(this, sb);
    	ResponseParameters.appendToCommandLine(this, sb, false); 
    	AntennaParameters.appendToCommandLine(this, sb);
    	QueryParameters.appendToCommandLine(this, sb);
    	QAlgorithmParameters.appendToCommandLine(this, sb, false);
    	SelectControlParameters.appendToCommandLine(this, sb); 
    	SelectMaskParameters.appendToCommandLine(this, sb); 
    	AdditionalSelectControlParameters.appendToCommandLine(this, sb);
    	StopConditionParameters.appendToCommandLine(this, sb);
    	
    	// Finally parameters unique to this command
       	if( getInventoryOnly() != TriState.NOT_SPECIFIED)
        {
        	// The -io option is written only when inventoryOnly is YES or NO. Its argument comes
        	// from the TriState.
        	sb.append(String.format("-io%s", getInventoryOnly().getArgument()));
        }
        
		if(getMode() != BlockPermalockMode.NOT_SPECIFIED)
		{
			sb.append(String.format(Constants.COMMAND_LOCALE, "-m%s", getMode().getArgument()));
		}
        
        // A negative offset or length, as set by the constructor, leaves that option off the line.
        if (getOffset() >= 0) {
            // The offset is written as at least four lowercase hex digits, so 10 becomes
            // "-do000a". Values above 0xffff produce more digits.
            sb.append(String.format(Constants.COMMAND_LOCALE, "-do%04x", getOffset()));
        }
        if (getLength() >= 0) {
            // The length is written as at least two hex digits, so 3 becomes "-dl03" and 26
            // becomes "-dl1a".
            sb.append(String.format(Constants.COMMAND_LOCALE, "-dl%02x", getLength()));
        }
        // A null mask omits -dm. The mask bytes are sent as hex text straight after the switch.
        if(getMask() != null)
        {
            // Work out how much mask data there is
            if (getMask().length > 32) // Bytes, should be up to 16 words
            {
                throw new IllegalArgumentException(String.format(Constants.COMMAND_LOCALE, "Mask data block too big (%d bytes) should be up to 16 words.", getMask().length));
            }

            sb.append("-dm");
            sb.append(HexEncoding.bytesToString(getMask()));
        }
	}
	

    @Override
	public void clearLastResponse()
	{
		super.clearLastResponse();
		
    	// The responder keeps its own parse state, so it is cleared together with the base
    	// response.
    	transponderResponder.clearLastResponse();		
	}
	
    /**
     * Process a body line, line without an opening [ and closing ].
     * 
     * <p>If the line contains a known response parse it and store the information.</p>
     * <p>If the line is not recognised then false is returned to allow further processing.</p>
     * 
     * @param line Line without opening [ and closing ] characters
     * @param name Uppercase name token
     * @param value Value if available
     * @param moreAvailable true if more lines are available immediately after this one
     * @returns true if line was parsed, false otherwise
     * @throws Exception if the line could not be processed
     */
	@Override
	protected boolean processReceivedLine(String line, String name, String value, boolean moreAvailable) throws Exception 
	{
		boolean parsed = super.processReceivedLine(line, name, value, moreAvailable);
		// Lines are only examined here once the response has started. Earlier unclaimed lines are
		// returned as not parsed.
		if (parsed == false && getResponseStarted())
		{
			// BS is matched before the transponder responder, so the responder never sees BS
			// lines.
			if("BS".equals(name))
			{
				// Each BS line replaces the stored bank slot, so getBankSlot returns the most
				// recent one.
				setBankSlot(BankSlot.instanceFrom(value));
				parsed = true;
			}
			else if(transponderResponder.processReceivedLine(name, value))
			{
				parsed = true;
			}
			
			// Only lines that were understood are appended to the response text.
			if( parsed)
			{
				appendToResponse(line);
			}
		}
		
		return parsed;
	}
	
	@Override
	protected void responseDidFinish(boolean success) {
		// Signal the end of transponder data to the responder
		transponderResponder.transponderComplete(false);
		
		// The responder is told the transponder data is complete before the base class finishes
		// the response, so the delegate receives the final transponder before completion handling
		// runs.
		super.responseDidFinish(success);
	}
	
    /**
     * Look for additional parameters in the command response
     * @param value
     * @return True if the Parameter was handled, False otherwise
     */
	@Override
	protected boolean responseDidReceiveParameter(String value) {
		
		// The groups are tried in this order and the first one to accept the value wins. A value
		// claimed by any group never reaches the io, m or d branches below.
		if(AntennaParameters.parseParameterFor(this, value)
		|| ResponseParameters.parseParameterFor(this, value) 
		|| TransponderParameters.parseParameterFor(this, value)
		|| QueryParameters.parseParameterFor(this, value)
		|| QAlgorithmParameters.parseParameterFor(this, value)
		|| SelectControlParameters.parseParameterFor(this, value)
		|| SelectMaskParameters.parseParameterFor(this, value)
		|| AdditionalSelectControlParameters.parseParameterFor(this, value)
		|| CommandParameters.parseParameterFor(this, value)
		|| StopConditionParameters.parseParameterFor(this, value))		{
			// Handled
		}
        
        else if(value.length() >= 2 && value.startsWith("io"))
        {
            setInventoryOnly(TriState.Parse(value.substring(2)));
        }
        
		else if(value.length() >= 1 && value.startsWith("m"))
		{
            setMode(BlockPermalockMode.Parse(value.substring(1)));
		}
		
        else if(value.charAt(0) == 'd')
        {
            switch(value.charAt(1))
            {
                case 'o':
                {
                	// Offset
                    setOffset(Integer.parseInt(value.substring(2).trim(), 16));
                    break;
                }
                case 'l':
                {
                	// Length
                    setLength(Integer.parseInt(value.substring(2).trim(), 16));
                    break;
                }
                case 'm':
                {
                	// Mask data
                    setMask(HexEncoding.stringToBytes(value.substring(2).trim()));
                    break;
                }
                default:
                	// Other letters after 'd' are left to the base class.
                	return super.responseDidReceiveParameter(value);
            }
        }
        
		else
		{
			return super.responseDidReceiveParameter(value);
		}

		return true;
	}

	@Override
	public void transponderReceived(TransponderData transponder, boolean moreAvailable) {
		// The delegate is read on every call. With no delegate set, received transponders are
		// simply dropped.
		ITransponderReceivedDelegate delegate = getTransponderReceivedDelegate();  
		if(delegate != null)
		{
			delegate.transponderReceived(transponder, moreAvailable);
		}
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
	
	/**
	 * This field is set only from BS response lines. It stays null until one is received.
	 */
	private BankSlot bankSlot;
	
	public BankSlot getBankSlot() {
		return bankSlot;
	}
}
