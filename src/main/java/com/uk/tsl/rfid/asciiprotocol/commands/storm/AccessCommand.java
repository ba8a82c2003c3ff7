package com.uk.tsl.rfid.asciiprotocol.commands.storm;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.parameters.BulkEncodeParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.CommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.IBulkEncodeParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.BankSlot;
import com.uk.tsl.utils.StringHelper;

/**
 * The Access command ({@code .ac}) sets or requests the access password together with the command
 * and bulk encode parameters.
 * <p>A {@code BS} response line is captured as the current {@link BankSlot}.
 */
public class AccessCommand extends AsciiSelfResponderCommandBase implements ICommandParameters, IBulkEncodeParameters
{
    /** Construct the Access Command */
    public AccessCommand()
    {
        // ".ac" is passed to the base class as the command identifier that starts every built
        // command line.
        super(".ac");
        
        // Ensure all the parameters are initially unassigned
        CommandParameters.setDefaultParametersFor(this);
        // Both parameter groups start unassigned, so nothing is appended to the command line until
        // a caller sets a value.
        BulkEncodeParameters.setDefaultParametersFor(this);
    }
    
    /** Construct an instance and set it as the synchronousCommandResponder.
     * <p>Call the Send method to execute */
    public static AccessCommand synchronousCommand()
    {
        // The instance is its own synchronous responder, so a synchronous send collects the reply
        // lines into this same object.
        AccessCommand newInstance = new AccessCommand();
        // Set the command object as the delegate to itself so it can simply handle received responses.
        newInstance.setSynchronousCommandResponder(newInstance);
        return newInstance;
    }

    
    /**
     * The command line is built in a fixed order: base text, command parameters, access password,
     * then bulk encode parameters.
     */
    @Override
    protected void buildCommandLine(StringBuilder builder)
    {
        super.buildCommandLine(builder);
        
        // Add in Command parameters
        CommandParameters.appendToCommandLine(this, builder);
        
        // Add the Access Password
        if(!StringHelper.isNullOrEmpty(getPassword()))
        {
            // Only the length is checked here and the characters are appended as given. A null or
            // empty password skips this block, so no -ap option is sent.
            if(getPassword().length() != 8)
            {
                throw new IllegalArgumentException(String.format(Constants.ERROR_LOCALE, 
                                                                 "Invalid password length (%s). Must be 8 Ascii hex chars.", 
                                                                 getPassword().length()));
            }
            
            // The password follows "-ap" directly, with no separator.
            builder.append(String.format("-ap%s", getPassword()));
        }
            
        // Add in the parameters from the delegated IBulkEncodeParameters object
        BulkEncodeParameters.appendToCommandLine(this, builder);
    }


    /** Returns the selected Bank detail or null. This may be null if a BS response has not yet been received. */
    public BankSlot getBankSlot()
    {
        return bankSlot;
    }
    /** {@inheritDoc} */
    @Override
    public int getBulkEncodeIndex()
    {
        return bulkEncodeIndex;
    }
    /** The access password required to access a locked transponder. 
     * An 8 character Ascii hex value; null or empty to leave unassigned. */
    public final String getPassword()
    {
        return password;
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
        // The base class sees each line first. Only lines it leaves unconsumed are considered
        // here.
        boolean consumed = super.processReceivedLine(line, tag, data, moreAvailable);
        
        // Lines that arrive before the response has started are never taken as BS lines.
        if(!consumed && getResponseStarted())
        {
            if("BS".equals(tag))
            {
                // Each BS line replaces any BankSlot from an earlier line, so only the latest one
                // is kept.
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
        // A parameter already matched as a command parameter is not offered to the bulk encode
        // parser.
        if(!parameterMatched)
        {
            parameterMatched = BulkEncodeParameters.parseParameterFor(this, parameter);
        }
        
        if(!parameterMatched)
        {
            // The "ap" header is recognised only when at least one character follows it.
            if(parameter.length() > 2)
            {
                // Try checking the header type to identify the parameter
                switch(parameter.substring(0,  2))
                {
                case "ap":
                    // A received password is stored without a length check. The 8-character rule
                    // applies only when the command line is next built.
                    setPassword(parameter.substring(2).trim());
                    break;
                
                default:
                    // None of the formats match the parameter, pass to super class
                    return super.responseDidReceiveParameter(parameter);
                }
            }
        }
        
        // Consume this parameter
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void setBulkEncodeIndex(int bulkEncodeIndex)
    {
        this.bulkEncodeIndex = bulkEncodeIndex;
    }


    /** The access password required to access a locked transponder. 
     * An 8 character Ascii hex value; null or empty to leave unassigned. */
    public final void setPassword(String password)
    {
        this.password = password;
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
    private String password;
    private int bulkEncodeIndex;

    
    
    // Response parameters

    private BankSlot bankSlot;

}
