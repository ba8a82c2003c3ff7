package com.uk.tsl.rfid.asciiprotocol.commands.storm;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.parameters.CommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.BankSlot;

/**
 * The Authenticate Command ({@code .au}) defines the parameters for the Authenticate operation.
 * <p>A {@code BS} response line is captured as the currently selected {@link BankSlot}.
 */
public class AuthenticateCommand extends AsciiSelfResponderCommandBase implements ICommandParameters
{
    public AuthenticateCommand()
    {
        // ".au" is the command identifier. The -1, null and NOT_SPECIFIED values set below are the
        // unassigned markers that buildCommandLine tests, so a new command sends only the base
        // text and the command parameters.
        super(".au");
        
        // Ensure all the parameters are initially unassigned
        CommandParameters.setDefaultParametersFor(this);
        setChallengeMessage(null);
        setChallengeLength(-1);
        setSendResponse(TriState.NOT_SPECIFIED);
        setIncludeResponseLength(TriState.NOT_SPECIFIED);
        setResponseLength(-1);
        setCSI(-1);
    }
    
    /** Construct an instance and set it as the synchronousCommandResponder.
     * <p>Call the Send method to execute */
    public static AuthenticateCommand synchronousCommand()
    {
        // The instance is its own synchronous responder, so a synchronous send collects the reply
        // lines into this same object.
        AuthenticateCommand newInstance = new AuthenticateCommand();
        // Set the command object as the delegate to itself so it can simply handle received responses.
        newInstance.setSynchronousCommandResponder(newInstance);
        return newInstance;
    }

    
    /**
     * Options follow the command parameters in a fixed order. Each one is omitted while it holds
     * its unassigned marker.
     */
    @Override
    protected void buildCommandLine(StringBuilder builder)
    {
        super.buildCommandLine(builder);
        
        // Add in Command parameters
        CommandParameters.appendToCommandLine(this, builder);
        
        // Add in the Authenticate command parameters
        if(getChallengeMessage() != null)
        {
            // Only null omits the message. An empty string still sends a bare "-cm".
            builder.append(String.format("-cm%s", getChallengeMessage()));
        }
        
        // Zero is a valid length and is sent; only negative values are omitted. For example, a
        // length of 16 appends "-cl16".
        if(getChallengeLength() >= 0)
        {
           // COMMAND_LOCALE makes the number format independent of the device's default locale.
           builder.append(String.format(Constants.COMMAND_LOCALE, "-cl%d", getChallengeLength())); 
        }
        if(getSendResponse() != TriState.NOT_SPECIFIED)
        {
            // YES and NO are both sent through their argument text. Only NOT_SPECIFIED omits the
            // option.
            builder.append(String.format("-sr%s", getSendResponse().getArgument()));
        }
        
        if(getIncludeResponseLength() != TriState.NOT_SPECIFIED)
        {
            builder.append(String.format("-il%s", getIncludeResponseLength().getArgument()));
        }
        
        if(getResponseLength() >= 0)
        {
            builder.append(String.format(Constants.COMMAND_LOCALE, "-rl%d", getResponseLength())); 
        }
        
        if(getCSI() >= 0)
        {
            builder.append(String.format(Constants.COMMAND_LOCALE, "-cs%d", getCSI())); 
        }
    }


    /** Returns the selected Bank detail or null. This may be null if a BS response has not yet been received. */
    public BankSlot getBankSlot()
    {
        return bankSlot;
    }
    /** The CSI value. 
     * Default value -1.
     * <p>Pass -1 to leave unassigned. */
    public int getCSI()
    {
        return csi;
    }
    /** The challenge length. 
     * Default value -1.
     * <p>Pass -1 to leave unassigned. */
    public int getChallengeLength()
    {
        return challengeLength;
    }
    /** The challenge message. 
     * Default value null.
     * <p>Pass null to leave unassigned. */
    public String getChallengeMessage()
    {
        return challengeMessage;
    }
    /** Whether the response length is included. 
     * Default value {@link TriState#NOT_SPECIFIED NOT_SPECIFIED}.
     * <p>Pass {@link TriState#NOT_SPECIFIED NOT_SPECIFIED} to leave unassigned. */
    public TriState getIncludeResponseLength()
    {
        return includeResponseLength;
    }
    /** {@inheritDoc} */
    @Override
    public final TriState getReadParameters()
    {
        return readParameters;
    }
    /** {@inheritDoc} */
    @Override
    public final TriState getResetParameters()
    {
        return resetParameters;
    }
    /** The response length. 
     * Default value -1.
     * <p>Pass -1 to leave unassigned. */
    public int getResponseLength()
    {
        return responseLength;
    }
    /** Whether a response is sent. 
     * Default value {@link TriState#NOT_SPECIFIED NOT_SPECIFIED}.
     * <p>Pass {@link TriState#NOT_SPECIFIED NOT_SPECIFIED} to leave unassigned. */
    public TriState getSendResponse()
    {
        return sendResponse;
    }
    /** {@inheritDoc} */
    @Override
    public final TriState getTakeNoAction()
    {
        return takeNoAction;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean processReceivedLine(String line, String tag, String data, boolean moreAvailable) throws Exception
    {
        // The base class sees each line first. Only unconsumed lines received after the response
        // has started are checked for BS.
        boolean consumed = super.processReceivedLine(line, tag, data, moreAvailable);
        
        if(!consumed && getResponseStarted())
        {
            if("BS".equals(tag))
            {
                // Each BS line replaces any earlier BankSlot, and the line is also added to the
                // response text.
                setBankSlot(BankSlot.instanceFrom(data));
                appendToResponse(line);
                consumed = true;
            }
        }
        return consumed;
    }
    
    /** {@inheritDoc} */
    @Override
    protected boolean responseDidReceiveParameter(String parameter)
    {
        // It is still possible that there are parameters not yet identified
        
        // Try in the order of most likely first
        boolean parameterMatched = CommandParameters.parseParameterFor(this, parameter); 
        if(!parameterMatched)
        {
            // Parameters shorter than two characters are not matched against any header.
            if(parameter.length() >= 2)
            {
                // Try checking the header type to identify the parameter
                final String header = parameter.substring(0,  2);
                // The trimmed value serves the numeric and message headers. "sr" and "il" pass the
                // untrimmed text to TriState.Parse.
                final String value = parameter.substring(2).trim();
                switch(header)
                {
                case "sr":
                    setSendResponse(TriState.Parse(parameter.substring(2)));
                    parameterMatched = true;
                    break;

                case "il":
                    setIncludeResponseLength(TriState.Parse(parameter.substring(2)));
                    parameterMatched = true;
                    break;

                case "cl":
                    // Integer.parseInt throws NumberFormatException for an empty or non-numeric
                    // value, such as "cl" with nothing after it. The exception is not caught here.
                    // The same applies to "rl" and "cs".
                    setChallengeLength(Integer.parseInt(value));
                    parameterMatched = true;
                    break;

                case "rl":
                    setResponseLength(Integer.parseInt(value));
                    parameterMatched = true;
                    break;

                case "cs":
                    setCSI(Integer.parseInt(value));
                    parameterMatched = true;
                    break;

                case "cm":
                    // "cm" with nothing after it stores an empty, non-null message, which a later
                    // build sends as a bare "-cm".
                    setChallengeMessage(value);
                    parameterMatched = true;
                    break;

                // Unknown two-letter headers go to the base class, and its result is returned
                // directly.
                default:
                    // None of the formats match the parameter, pass to super class
                    return super.responseDidReceiveParameter(parameter);
                }
            }
        }
        
        // Consume this parameter
        return true;
    }

    /** The CSI value. 
     * Default value -1.
     * <p>Pass -1 to leave unassigned. */
    public void setCSI(int csi)
    {
        this.csi = csi;
    }
    /** The challenge length. 
     * Default value -1.
     * <p>Pass -1 to leave unassigned. */
    public void setChallengeLength(int challengeLength)
    {
        this.challengeLength = challengeLength;
    }
    /** The challenge message. 
     * Default value null.
     * <p>Pass null to leave unassigned. */
    public void setChallengeMessage(String challengeMessage)
    {
        this.challengeMessage = challengeMessage;
    }
    /** Whether the response length is included. 
     * Default value {@link TriState#NOT_SPECIFIED NOT_SPECIFIED}.
     * <p>Pass {@link TriState#NOT_SPECIFIED NOT_SPECIFIED} to leave unassigned. */
    public void setIncludeResponseLength(TriState includeResponseLength)
    {
        this.includeResponseLength = includeResponseLength;
    }
    /** {@inheritDoc} */
    @Override
    public final void setReadParameters(TriState readParameters)
    {
        this.readParameters = readParameters;
    }
    /** {@inheritDoc} */
    @Override
    public final void setResetParameters(TriState resetParameters)
    {
        this.resetParameters = resetParameters;
    }
    /** The response length. 
     * Default value -1.
     * <p>Pass -1 to leave unassigned. */
    public void setResponseLength(int responseLength)
    {
        this.responseLength = responseLength;
    }
    /** Whether a response is sent. 
     * Default value {@link TriState#NOT_SPECIFIED NOT_SPECIFIED}.
     * <p>Pass {@link TriState#NOT_SPECIFIED NOT_SPECIFIED} to leave unassigned. */
    public void setSendResponse(TriState sendResponse)
    {
        this.sendResponse = sendResponse;
    }
    /** {@inheritDoc} */
    @Override
    public final void setTakeNoAction(TriState takeNoAction)
    {
        this.takeNoAction = takeNoAction;
    }
    
    /** Sets the current BankSlot details */
    private void setBankSlot(BankSlot bankSlot)
    {
        this.bankSlot = bankSlot;
    }
    /** Always returns true */
    @Override
    public final boolean implementsReadParameters()
    {
        return true;
    }
    /** Always returns true */
    @Override
    public final boolean implementsResetParameters()
    {
        return true;
    }
    /** Always returns false */
    @Override
    public final boolean implementsTakeNoAction()
    {
        return false;
    }

    
    private TriState readParameters;
    private TriState resetParameters;
    private TriState takeNoAction;
    private String challengeMessage;
    private int challengeLength;
    private TriState sendResponse;
    private TriState includeResponseLength;
    private int responseLength;
    private int csi;

    // Response parameters
    private BankSlot bankSlot;
}
