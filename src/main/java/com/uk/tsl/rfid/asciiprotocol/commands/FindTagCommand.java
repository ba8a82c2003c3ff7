/*
 * Builds the ".ft" ASCII command line and reads back the replies to it. The command line is the
 * identifier, then the switches from six shared parameter groups, then switches specific to this
 * command; a switch is written only when its value is set, so TriState.NOT_SPECIFIED values and -1
 * numbers are left off. On the reply side, echoed parameters are parsed back into the same fields
 * through responseDidReceiveParameter. Reply lines the base class does not take go to an internal
 * TransponderResponder, which calls transponderReceived here, and that call is passed on to an
 * optional external delegate. responseDidFinish tells the responder that transponder output is
 * complete and only then lets the base class finish the response.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.enumerations.Databank;
import com.uk.tsl.rfid.asciiprotocol.enumerations.StartStop;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.enumerations.VolumeLevel;
import com.uk.tsl.rfid.asciiprotocol.parameters.AdditionalSelectControlParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.AntennaParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.CommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.IAdditionalSelectControlParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.IAntennaParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.IResponseParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ISelectMaskParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.IStopConditionParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ResponseParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.SelectMaskParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.StopConditionParameters;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;
import com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderResponder;

/**
 * Serves as its own parameter holder for every shared parameter group and as the callback target
 * of its internal TransponderResponder, so transponder data goes through this object before it
 * reaches any outside listener.
 */
public class FindTagCommand extends AsciiSelfResponderCommandBase 
    implements IAntennaParameters, ICommandParameters, IResponseParameters, ISelectMaskParameters, IAdditionalSelectControlParameters, IStopConditionParameters, ITransponderReceivedDelegate
{

    /**
     * The select-mask fields are reached only through the ISelectMaskParameters getters and
     * setters, which the shared SelectMaskParameters helper uses to set defaults, write switches
     * and parse echoes.
     */
    private Databank           selectBank;
    private String             selectData;
    private int                selectLength;
    private int                selectOffset;

    /**
     * Set to -1 by the constructor; buildCommandLine writes this value only when it is above zero,
     * so 0 and negative values both mean that no alert volume switch is sent.
     */
    private int                alertVolume;
    private TriState           readParameters;
    private TriState           resetParameters;
    private TriState           takeNoAction;
    private TriState           additionalSelectEnabled;
    private int                outputPower;

    // IResponseParameters implementation
    private TriState includeDateTime;
    private TriState useAlert;

    // IStopConditionParameters implementation
    private int                haltOnTags       = -1;
    private int                haltOnRounds     = -1;
    private int                haltOnDuration   = -1;

	/**
	 * Every field from here to the thresholds is set to NOT_SPECIFIED or -1 in the constructor, so
	 * a new command sends none of these extra switches until a caller sets one.
	 */
	private TriState                includeTransponderRssi;
	private TriState                includeTransponderRssiPercent;
	private TriState                includeEpc;
	private VolumeLevel             volumeLevel;
	private StartStop               triggerOverride;
	private TriState                matchExact;
	private TriState                useVisualFeedback;
	private TriState                useVariableToneFrequency;
	/**
	 * Each threshold has three ranges: below 0 means omit, 0 to 90 is sent, and above 90 makes
	 * buildCommandLine throw.
	 */
	private int                     soundPercentageThresholdOne;
	private int                     soundPercentageThresholdTwo;
	private int                     soundPercentageThresholdThree;

	/**
	 * Stays null unless a caller sets it; while it is null, transponderReceived drops each
	 * transponder it is given.
	 */
	private ITransponderReceivedDelegate transponderReceivedDelegate;
    /**
     * Created once per command and reused across responses; clearLastResponse resets it along with
     * the base response.
     */
    private TransponderResponder  transponderResponder;

    public FindTagCommand()
    {
        // Fixes the command identifier that the base buildCommandLine writes before any switch.
        super(".ft");

         // Each defaults helper works through this object's interface setters, so these calls fill
         // the fields declared for the matching interface.
         AntennaParameters.setDefaultParametersFor(this);
         CommandParameters.setDefaultParametersFor(this);
         ResponseParameters.setDefaultParametersFor(this);
         SelectMaskParameters.setDefaultParametersFor(this);
         AdditionalSelectControlParameters.setDefaultParametersFor(this);
         StopConditionParameters.setDefaultParametersFor(this);

         includeTransponderRssi = TriState.NOT_SPECIFIED;
         includeTransponderRssiPercent = TriState.NOT_SPECIFIED;
         includeEpc = TriState.NOT_SPECIFIED;
         volumeLevel = VolumeLevel.NOT_SPECIFIED;
         triggerOverride = StartStop.NOT_SPECIFIED;
         matchExact = TriState.NOT_SPECIFIED;
         useVisualFeedback = TriState.NOT_SPECIFIED;
         useVariableToneFrequency = TriState.NOT_SPECIFIED;
         soundPercentageThresholdOne = -1;
         soundPercentageThresholdTwo = -1;
         soundPercentageThresholdThree = -1;
         // Uses the setter rather than the field, so -1 leaves the alert volume switch out because
         // buildCommandLine requires a value above zero.
         setAlertVolume(-1);
         
        transponderReceivedDelegate = null;
        // The responder must be given this object as its handler here. Without that, parsed
        // transponders would never reach transponderReceived or the external delegate.
        transponderResponder = new TransponderResponder();
        transponderResponder.setTransponderReceivedHandler(this);
    }

    /**
     * Makes the new command its own synchronous responder, so no separate responder object is
     * needed for a blocking send.
     */
    public static FindTagCommand synchronousCommand()
    {
        FindTagCommand command = new FindTagCommand();
        command.setSynchronousCommandResponder(command);
        return command;
    }

    // MARK - AsciiCommand Overrides

    @Override
    protected void buildCommandLine(StringBuilder sb)
    {
		String format;
		// The base writes the identifier first. The shared groups follow, and then this command's
		// switches, in the fixed order below.
		super.buildCommandLine(sb);
		
		AntennaParameters.appendToCommandLine(this, sb);
		CommandParameters.appendToCommandLine(this, sb);
		ResponseParameters.appendToCommandLine(this, sb, true);
		SelectMaskParameters.appendToCommandLine(this, sb);
		AdditionalSelectControlParameters.appendToCommandLine(this, sb);
		StopConditionParameters.appendToCommandLine(this, sb);
		
		// Each TriState switch is written as its prefix followed by the value's getArgument text,
		// and only when the value is not NOT_SPECIFIED.
		if (getIncludeTransponderRssi() != TriState.NOT_SPECIFIED) {
			format = "-r%s";
			sb.append(String.format(Constants.COMMAND_LOCALE, format, getIncludeTransponderRssi().getArgument()));
		}
		
		if (getIncludeTransponderRssiPercent() != TriState.NOT_SPECIFIED) {
			format = "-ip%s";
			sb.append(String.format(Constants.COMMAND_LOCALE, format, getIncludeTransponderRssiPercent().getArgument()));
		}
		
		if (getIncludeEpc() != TriState.NOT_SPECIFIED) {
			format = "-ie%s";
			sb.append(String.format(Constants.COMMAND_LOCALE, format, getIncludeEpc().getArgument()));
		}
		
		if (getVolumeLevel() != VolumeLevel.NOT_SPECIFIED) {
			format = "-l%s";
			sb.append(String.format(Constants.COMMAND_LOCALE, format, getVolumeLevel().getArgument()));
		}
		
		// For example, an alert volume of 3 produces "-av3", while 0 or the -1 default writes
		// nothing.
		if (getAlertVolume() > 0) {
			format = "-av%d";
			sb.append(String.format(Constants.COMMAND_LOCALE, format, getAlertVolume()));
		}
		
		if (getTriggerOverride() != StartStop.NOT_SPECIFIED) {
			format = "-st%s";
			sb.append(String.format(Constants.COMMAND_LOCALE, format, getTriggerOverride().getArgument()));
		}
		
		if (getMatchExact() != TriState.NOT_SPECIFIED) {
			format = "-me%s";
			sb.append(String.format(Constants.COMMAND_LOCALE, format, getMatchExact().getArgument()));
		}
		
		if (getUseVisualFeedback() != TriState.NOT_SPECIFIED) {
			format = "-gl%s";
			sb.append(String.format(Constants.COMMAND_LOCALE, format, getUseVisualFeedback().getArgument()));
		}
		
		if (getUseVariableToneFrequency() != TriState.NOT_SPECIFIED) {
			format = "-to%s";
			sb.append(String.format(Constants.COMMAND_LOCALE, format, getUseVariableToneFrequency().getArgument()));
		}
		
		
		//SoundPercentageThresholdOne, SoundPercentageThresholdTwo and SoundPercentageThresholdThree
		if (getSoundPercentageThresholdOne() >=0) {
			
			// For example, a first threshold of 45 passes and is written as "-t145", while 91
			// throws IllegalArgumentException.
			if (getSoundPercentageThresholdOne() > 90) {
                throw new IllegalArgumentException(String.format("SoundPercentageThresholdOne argument (%s) is invalid", getSoundPercentageThresholdOne()));
			}
			
			format = "-t1%d";
			sb.append(String.format(Constants.COMMAND_LOCALE, format, getSoundPercentageThresholdOne()));
		}
		//else: if '-1' or less just ignore input
		
		
		if (getSoundPercentageThresholdTwo() >=0) {
			
			if (getSoundPercentageThresholdTwo() > 90) {
                throw new IllegalArgumentException(String.format("SoundPercentageThresholdTwo argument (%s) is invalid", getSoundPercentageThresholdTwo()));
			}
			
			format = "-t2%d";
			sb.append(String.format(Constants.COMMAND_LOCALE, format, getSoundPercentageThresholdTwo()));
		}
		//else: if '-1' or less just ignore input
		
		if (getSoundPercentageThresholdThree() >=0) {
			
			if (getSoundPercentageThresholdThree() > 90) {
                throw new IllegalArgumentException(String.format("SoundPercentageThresholdThree argument (%s) is invalid", getSoundPercentageThresholdThree()));
			}
			
			format = "-t3%d";
			sb.append(String.format(Constants.COMMAND_LOCALE, format, getSoundPercentageThresholdThree()));
		}
		//else: if '-1' or less just ignore input
		
		
		
    }


    @Override
    public void clearLastResponse()
    {
        // The responder's own state is cleared too, so transponder data from an earlier response
        // is not carried into the next one.
        super.clearLastResponse();
        transponderResponder.clearLastResponse();
    }

    // IAdditionalSelectControlParameters implementation
    
	@Override
	public final TriState getAdditionalSelectEnabled() {
		return additionalSelectEnabled;
	}

	
	/**
	 * Not part of any shared parameter interface; only this class's buildCommandLine and
	 * responseDidReceiveParameter use it.
	 */
	public final int getAlertVolume() {
		return alertVolume;
	}

    // IStopConditionParameters implementation

    @Override
    public int getHaltOnDuration()
    {
        return haltOnDuration;
    }

    @Override
    public int getHaltOnRounds()
    {
        return haltOnRounds;
    }

    
    @Override
    public int getHaltOnTags()
    {
        return haltOnTags;
    }

    // IResponseParameters implementation

    @Override
    public final TriState getIncludeDateTime()
    {
        return includeDateTime;
    }

	public final TriState getIncludeEpc() {
		return includeEpc;
	}

	public final TriState getIncludeTransponderRssi() {
		return includeTransponderRssi;
	}

	public final TriState getIncludeTransponderRssiPercent() {
		return includeTransponderRssiPercent;
	}

	public final TriState getMatchExact() {
		return matchExact;
	}

    @Override
    public final int getOutputPower()
    {
        return outputPower;
    }

    @Override
    public final TriState getReadParameters()
    {
        return readParameters;
    }

    @Override
    public final TriState getResetParameters()
    {
        return resetParameters;
    }

    @Override
    public final Databank getSelectBank()
    {
        return selectBank;
    }

    @Override
    public final String getSelectData()
    {
        return selectData;
    }

    @Override
    public final int getSelectLength()
    {
        return selectLength;
    }

    @Override
    public final int getSelectOffset()
    {
        return selectOffset;
    }

	public final int getSoundPercentageThresholdOne() {
		return soundPercentageThresholdOne;
	}

	public final int getSoundPercentageThresholdThree() {
		return soundPercentageThresholdThree;
	}

	public final int getSoundPercentageThresholdTwo() {
		return soundPercentageThresholdTwo;
	}

    @Override
    public final TriState getTakeNoAction()
    {
        return takeNoAction;
    }

    public final ITransponderReceivedDelegate getTransponderReceivedDelegate()
    {
        return transponderReceivedDelegate;
    }

	public final StartStop getTriggerOverride() {
		return triggerOverride;
	}

    // IResponseParameters Implementation

    @Override
    public final TriState getUseAlert()
    {
        return useAlert;
    }

	public final TriState getUseVariableToneFrequency() {
		return useVariableToneFrequency;
	}

	public final TriState getUseVisualFeedback() {
		return useVisualFeedback;
	}

	public final VolumeLevel getVolumeLevel() {
		return volumeLevel;
	}

    // MARK - AsciiCommandBase Overrides

    @Override
    protected boolean processReceivedLine(String line, String asciiTag, String value, boolean moreAvailable) throws Exception
    {
        // The base class gets each line first; if it handles the line, the transponder responder
        // never sees it.
        if (super.processReceivedLine(line, asciiTag, value, moreAvailable))
        {
            return true;
        }

        // Transponder lines are accepted only once the response has started. A line the responder
        // accepts is also added to the raw response text.
        if (getResponseStarted() && transponderResponder.processReceivedLine(asciiTag, value))
        {
            appendToResponse(line);
            return true;
        }
        return false;
    }

    @Override
    protected void responseDidFinish(boolean timedOut)
    {
        // Runs before the base finishes, so the responder is told transponder output has ended
        // before the response is marked complete.
        transponderResponder.transponderComplete(false);
        super.responseDidFinish(timedOut);
    }

    @Override
    protected boolean responseDidReceiveParameter(String parameter)
    {
        // The shared groups are tried first, in the same order buildCommandLine writes them. Any
        // prefix a group claims is taken before the command-specific checks below.
        if (AntennaParameters.parseParameterFor(this, parameter))
        {
            return true;
        }
        if (CommandParameters.parseParameterFor(this, parameter))
        {
            return true;
        }

        if (ResponseParameters.parseParameterFor(this, parameter))
        {
            return true;
        }

        if (SelectMaskParameters.parseParameterFor(this, parameter))
        {
            return true;
        }

        if (AdditionalSelectControlParameters.parseParameterFor(this, parameter))
        {
            return true;
        }

        if (StopConditionParameters.parseParameterFor(this, parameter))
        {
            return true;
        }        
        
        // Parameters arrive without the leading dash, for example "ie" followed by the value. The
        // two-letter prefixes are tested before the one-letter "r" and "l" cases, and the rest of
        // the text after the prefix is parsed.
        if ((parameter.length() >= 2) && parameter.startsWith("ie")) {
        	
            setIncludeEpc(TriState.Parse(parameter.substring(2)));
        }        
        else if((parameter.length() >= 2) && parameter.startsWith("ip")) {
        	
            setIncludeTransponderRssiPercent(TriState.Parse(parameter.substring(2)));
        }        
        else if((parameter.length() >= 2) && parameter.startsWith("st")) {
        	
            setTriggerOverride(StartStop.Parse(parameter.substring(2)));
        }    
        else if((parameter.length() >= 2) && parameter.startsWith("me")) {
        	
            setMatchExact(TriState.Parse(parameter.substring(2)));
        }    
        else if((parameter.length() >= 2) && parameter.startsWith("gl")) {
        	
            setUseVisualFeedback(TriState.Parse(parameter.substring(2)));
        }    
        else if((parameter.length() >= 2) && parameter.startsWith("to")) {
        	
            setUseVariableToneFrequency(TriState.Parse(parameter.substring(2)));
        }    
        else if((parameter.length() >= 2) && parameter.startsWith("t1")) {
        	
            // For example, "t145" yields substring "45" and a threshold of 45. A value that is
            // empty or not a number makes Integer.parseInt throw NumberFormatException, and the
            // exception leaves this method.
            setSoundPercentageThresholdOne(Integer.parseInt(parameter.substring(2).trim()));
        }
        else if((parameter.length() >= 2) && parameter.startsWith("t2")) {
        	
            setSoundPercentageThresholdTwo(Integer.parseInt(parameter.substring(2).trim()));
        }
        else if((parameter.length() >= 2) && parameter.startsWith("t3")) {
        	
            setSoundPercentageThresholdThree(Integer.parseInt(parameter.substring(2).trim()));
        }
        else if((parameter.length() >= 1) && parameter.startsWith("r")) {
        	
        	
            // Only one letter is stripped, so "r" followed by a TriState argument maps to the RSSI
            // flag.
            setIncludeTransponderRssi(TriState.Parse(parameter.substring(1)));
        }
        else if((parameter.length() >= 1) && parameter.startsWith("l")) {
        	
        	
            setVolumeLevel(VolumeLevel.Parse(parameter.substring(1)));
        }     
        else if((parameter.length() >= 2) && parameter.startsWith("av")) {
        	
        	// This check comes after the "l" branch; "av" does not start with "l" or "r", so it is
        	// still reached.
        	setAlertVolume(Integer.parseInt(parameter.substring(2).trim()));
        }        
        else
        {
            // Any parameter not recognised here is passed to the base class, and its result is
            // returned.
            return super.responseDidReceiveParameter(parameter);
        }
        // Reached only when one of the command-specific branches above stored a value.
        return true;
    }

    // AdditionalSelectControlParameters Implementation
	@Override
	public final void setAdditionalSelectEnabled(TriState enable) {
		additionalSelectEnabled = enable;
	}	
	
	
	public final void setAlertVolume(int alertVolume) {
		this.alertVolume = alertVolume;
	}

    // IStopConditionParameters Implementation

    @Override
    public void setHaltOnDuration(int value)
    {
        this.haltOnDuration = value;
    }

    @Override
    public void setHaltOnRounds(int value)
    {
        this.haltOnRounds = value;
    }

    @Override
    public void setHaltOnTags(int value)
    {
        this.haltOnTags = value;
    }
    // IResponseParameters Implementation

    @Override
    public final void setIncludeDateTime(TriState value)
    {
        this.includeDateTime = value;
    }

	public final void setIncludeEpc(TriState includeEpc) {
		this.includeEpc = includeEpc;
	}

	public final void setIncludeTransponderRssi(TriState include) {
		this.includeTransponderRssi = include;
	}

	public final void setIncludeTransponderRssiPercent(TriState include) {
		this.includeTransponderRssiPercent = include;
	}

	public final void setMatchExact(TriState matchExact) {
		this.matchExact = matchExact;
	}

    @Override
    public final void setOutputPower(int value)
    {
        this.outputPower = value;
    }

    @Override
    public final void setReadParameters(TriState value)
    {
        this.readParameters = value;
    }

    @Override
    public final void setResetParameters(TriState value)
    {
        this.resetParameters = value;
    }

    @Override
    public final void setSelectBank(Databank value)
    {
        this.selectBank = value;
    }

    @Override
    public final void setSelectData(String value)
    {
        this.selectData = value;
    }

    @Override
    public final void setSelectLength(int value)
    {
        this.selectLength = value;
    }

    @Override
    public final void setSelectOffset(int value)
    {
        this.selectOffset = value;
    }

    /**
     * No range check is made here; a value above 90 is stored and only rejected when
     * buildCommandLine runs.
     */
    public final void setSoundPercentageThresholdOne(int soundPercentageThresholdOne) {
		this.soundPercentageThresholdOne = soundPercentageThresholdOne;
	}

	public final void setSoundPercentageThresholdThree(int soundPercentageThresholdThree) {
		this.soundPercentageThresholdThree = soundPercentageThresholdThree;
	}

	public final void setSoundPercentageThresholdTwo(int soundPercentageThresholdTwo) {
		this.soundPercentageThresholdTwo = soundPercentageThresholdTwo;
	}

    @Override
    public final void setTakeNoAction(TriState value)
    {
        this.takeNoAction = value;
    }

    /**
     * Passing null stops transponders from being passed on; the internal responder keeps calling
     * transponderReceived either way.
     */
    public final void setTransponderReceivedDelegate(ITransponderReceivedDelegate delegate)
    {
        this.transponderReceivedDelegate = delegate;
    }

	public final void setTriggerOverride(StartStop triggerOverride) {
		this.triggerOverride = triggerOverride;
	}

    // IResponseParameters Implementation

    @Override
    public final void setUseAlert(TriState value)
    {
        this.useAlert = value;
    }

	public final void setUseVariableToneFrequency(TriState useVariableToneFrequency) {
		this.useVariableToneFrequency = useVariableToneFrequency;
	}

	public final void setUseVisualFeedback(TriState useVisualFeedback) {
		this.useVisualFeedback = useVisualFeedback;
	}

	public final void setVolumeLevel(VolumeLevel volumeLevel) {
		this.volumeLevel = volumeLevel;
	}

    // ITransponderReceivedDelegate Implementation
    
    @Override
    public void transponderReceived(TransponderData transponder, boolean moreAvailable)
    {
        // Passes on the responder's moreAvailable flag unchanged, so the delegate can tell whether
        // further transponders follow in the same batch.
        if (transponderReceivedDelegate != null)
        {
            transponderReceivedDelegate.transponderReceived(transponder, moreAvailable);
        }
    }

    /**
     * These three methods return the constant true, reporting that the command supports the
     * read-parameters, reset-parameters and take-no-action options held in the fields above.
     */
    @Override
    public final boolean implementsReadParameters()
    {
        return true;
    }

    @Override
    public final boolean implementsResetParameters()
    {
        return true;
    }

    @Override
    public final boolean implementsTakeNoAction()
    {
        return true;
    }
}
