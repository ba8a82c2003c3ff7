package com.uk.tsl.rfid.asciiprotocol.commands.storm;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.parameters.CommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.BankHeader;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.BankSummary;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.BankTransponderData;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.BankTransponderResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.DatastoreSummary;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.IBankHeaderReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.IBankSummaryReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.IBankTransponderReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.IDatastoreSummaryReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.MutableBankTransponderData;
import com.uk.tsl.utils.NumberList;

/**
 * The Bank command ({@code .ba}) defines the parameters for bank and multibank operations.
 * <p>Received {@code BH}, {@code SU}, {@code SM} and {@code SD} lines are captured and passed to the
 * corresponding delegates; other lines are offered to the bank transponder responder.
 * <p>Best used with a listener for {@link #setBankHeaderReceivedDelegate(IBankHeaderReceivedDelegate) setBankHeaderReceivedDelegate(IBankHeaderReceivedDelegate)} 
 * and {@link #setTransponderReceivedDelegate(IBankTransponderReceivedDelegate) setTransponderReceivedDelegate(IBankTransponderReceivedDelegate)}
 */
public class BankCommand extends AsciiSelfResponderCommandBase implements ICommandParameters, IBankTransponderReceivedDelegate<MutableBankTransponderData>
{
    /** Constructs the Bank Command */
    public BankCommand()
    {
        // ".ba" is the command identifier passed to the base class.
        super(".ba");
        
        // Ensure all the parameters are initially unassigned
        CommandParameters.setDefaultParametersFor(this);
        
        // Each parameter starts at its unassigned marker (-1, null or NOT_SPECIFIED), so only
        // values a caller sets are sent.
        setExecute(TriState.NOT_SPECIFIED);
        setMultibankExecute(TriState.NOT_SPECIFIED);
        setBankNumber(-1);
        setSlotNumber(-1);
        setMultibankSequence(null);
        setMultibankCopy(TriState.NOT_SPECIFIED);
        setMultibankHaltOnDuration(-1);
        setMultibankHaltOnRounds(-1);
        setMultibankHaltOnTags(-1);
        setReset(TriState.NOT_SPECIFIED);
        setRepeatMultibank(TriState.NOT_SPECIFIED);
        setIncludeMultibankSummary(TriState.NOT_SPECIFIED);

        // Lines not claimed by the header and summary tags go to this responder. It reports each
        // parsed transponder back through transponderReceived on this object.
        transponderResponder = new BankTransponderResponder();
        transponderResponder.setTransponderReceivedHandler(this);
        
        // Very long maximum wait for synchronous execution
        setMaxSynchronousWaitTime(4.32E07);
    }

    /** Construct an instance and set it as the synchronousCommandResponder.
     * <p>Call the Send method to execute */
    public static BankCommand synchronousCommand()
    {
        // The instance is its own synchronous responder, so a synchronous send collects the reply
        // lines into this same object.
        BankCommand newInstance = new BankCommand();
        // Set the command object as the delegate to itself so it can simply handle received responses.
        newInstance.setSynchronousCommandResponder(newInstance);
        return newInstance;
    }

    
    /**
     * Options follow the command parameters in a fixed order.
     */
    @Override
    protected void buildCommandLine(StringBuilder builder)
    {
        super.buildCommandLine(builder);
        
        // Add in Command parameters
        CommandParameters.appendToCommandLine(this, builder);
        
        // Add in the Bank command parameters
        if(getBankNumber() >= 0)
        {
            builder.append(String.format(Constants.COMMAND_LOCALE, "-bn%d", getBankNumber()));
        }
        // Only YES emits "-go"; NO and NOT_SPECIFIED both leave it out. The same rule holds for
        // -gm, -mc and -re.
        if(getExecute() == TriState.YES)
        {
            builder.append("-go");
        }
         
        if(getMultibankExecute() == TriState.YES)
        {
            builder.append("-gm");
        }

        // Zero is a valid slot and is sent; only negative values are omitted. The same rule holds
        // for -bn, -md, -mr and -mt. For example, slot 3 appends "-gn3".
        if(getSlotNumber() >= 0)
        {
            builder.append(String.format(Constants.COMMAND_LOCALE, "-gn%d", getSlotNumber()));
        }

        // A null or empty sequence sends no -mb option.
        if(getMultibankSequence() != null && getMultibankSequence().length > 0)
        {
            builder.append(String.format(Constants.COMMAND_LOCALE, "-mb%s", NumberList.toString(getMultibankSequence())));
        }

        if(getMultibankCopy() == TriState.YES)
        {
            builder.append("-mc");
        }

        if(getMultibankHaltOnDuration() >= 0)
        {
            builder.append(String.format(Constants.COMMAND_LOCALE, "-md%d", getMultibankHaltOnDuration()));
        }

        if(getMultibankHaltOnRounds() >= 0)
        {
            builder.append(String.format(Constants.COMMAND_LOCALE, "-mr%d", getMultibankHaltOnRounds()));
        }

        if(getMultibankHaltOnTags() >= 0)
        {
            builder.append(String.format(Constants.COMMAND_LOCALE, "-mt%d", getMultibankHaltOnTags()));
        }

        if(getReset() == TriState.YES)
        {
            builder.append("-re");
        }
        
        // Unlike the flag options above, NO is sent here as an argument. Only NOT_SPECIFIED omits
        // it.
        if(getRepeatMultibank() !=  TriState.NOT_SPECIFIED)
        {
            builder.append(String.format(Constants.COMMAND_LOCALE, "-rm%s", getRepeatMultibank().getArgument()));
        }
        
        if(getIncludeMultibankSummary() != TriState.NOT_SPECIFIED)
        {
            builder.append(String.format(Constants.COMMAND_LOCALE, "-sm%s", getIncludeMultibankSummary().getArgument()));
        }
    }
    

    /** The most recently received BankHeader or null. */
    public BankHeader getBankHeader()
    {
        return bankHeader;
    }
    /** An instance of {@link IBankHeaderReceivedDelegate} to be informed of received {@link BankHeader BankHeader}s. */
    public final IBankHeaderReceivedDelegate getBankHeaderReceivedDelegate()
    {
        return bankHeaderReceivedDelegate;
    }
    /** The Bank number.
     * Default value -1.
     * <p>Pass -1 to leave unassigned. */
    public int getBankNumber()
    {
        return bankNumber;
    }
    /**
     * The most recently received BankSummary or null.
     * @see #getMultibankSummary()
     */
    public BankSummary getBankSummary()
    {
        return bankSummary;
    }
    /** An instance of {@link IBankSummaryReceivedDelegate} to be informed of received {@link BankSummary BankSummary}s. */
    public final IBankSummaryReceivedDelegate getBankSummaryReceivedDelegate()
    {
        return bankSummaryReceivedDelegate;
    }
    /**
     * The most recently received DatastoreSummary or null.
     * @see #setDatastoreSummaryReceivedDelegate(IDatastoreSummaryReceivedDelegate)
     */
    public DatastoreSummary getDatastoreSummary()
    {
        return datastoreSummary;
    }
    /** An instance of {@link IDatastoreSummaryReceivedDelegate} to be informed of received {@link DatastoreSummary DatastoreSummary}s if any. */
    public final IDatastoreSummaryReceivedDelegate getDatastoreSummaryReceivedDelegate()
    {
        return datastoreSummaryReceivedDelegate;
    }
    
    /** When {@link TriState#YES YES} the bank is executed.
     * Default value {@link TriState#NOT_SPECIFIED NOT_SPECIFIED}. */
    public TriState getExecute()
    {
        return execute;
    }
    /** Whether a summary for the multibank should be included.
     * @see #getMultibankSummary()
     * <p>Default value {@link TriState#NOT_SPECIFIED NOT_SPECIFIED}.
     * <p>Pass {@link TriState#NOT_SPECIFIED NOT_SPECIFIED} to leave unassigned. */
    public TriState getIncludeMultibankSummary()
    {
        return includeMultibankSummary;
    }
    
    /** When {@link TriState#YES YES} the multibank copy is requested.
     * Default value {@link TriState#NOT_SPECIFIED NOT_SPECIFIED}. */
    public TriState getMultibankCopy()
    {
        return multibankCopy;
    }
    /** When {@link TriState#YES YES} the multibank is executed.
     * Default value {@link TriState#NOT_SPECIFIED NOT_SPECIFIED}. */
    public TriState getMultibankExecute()
    {
        return multibankExecute;
    }
    /** The duration after which the multibank halts.
     * Default value -1.
     * <p>Pass -1 to leave unassigned. */
    public int getMultibankHaltOnDuration()
    {
        return multibankHaltOnDuration;
    }
    /** The number of multibank rounds after which the multibank halts.
     * Default value -1.
     * <p>Pass -1 to leave unassigned. */
    public int getMultibankHaltOnRounds()
    {
        return multibankHaltOnRounds;
    }
    /** The number of tags after which the multibank halts.
     * Default value -1.
     * <p>Pass -1 to leave unassigned. */
    public int getMultibankHaltOnTags()
    {
        return multibankHaltOnTags;
    }
    
    /**
     * The sequence of slots used by the multibank, or null.
     * @see #setMultibankSequence(int...)
     */
    public int[] getMultibankSequence()
    {
        return multibankSequence;
    }
    /**
     * The most recently received summary for a multibank or null.
     * @see #setIncludeMultibankSummary(TriState)
     */
    public BankSummary getMultibankSummary()
    {
        return multibankSummary;
    }
    /** An instance of {@link IBankSummaryReceivedDelegate} to be informed of received {@link #getMultibankSummary() MultibankSummary}s info. */
    public final IBankSummaryReceivedDelegate getMultibankSummaryReceivedDelegate()
    {
        return multibankSummaryReceivedDelegate;
    }
    /** {@inheritDoc} */
    @Override
    public final TriState getReadParameters()
    {
        return readParameters;
    }
    /** Whether to repeat the multibank sequence.
     * Default value {@link TriState#NOT_SPECIFIED NOT_SPECIFIED}.
     * <p>Pass {@link TriState#NOT_SPECIFIED NOT_SPECIFIED} to leave unassigned. */
    public TriState getRepeatMultibank()
    {
        return repeatMultibank;
    }
    /** When {@link TriState#YES YES} a reset is requested.
     * Default value {@link TriState#NOT_SPECIFIED NOT_SPECIFIED}. */
    public TriState getReset()
    {
        return reset;
    }
    /** {@inheritDoc} */
    @Override
    public final TriState getResetParameters()
    {
        return resetParameters;
    }
    /** The Bank Slot Number.
     * Default value -1.
     * <p>Pass -1 to leave unassigned. */
    public int getSlotNumber()
    {
        return slotNumber;
    }
    /** {@inheritDoc} */
    @Override
    public final TriState getTakeNoAction()
    {
        return takeNoAction;
    }
    /** An instance of {@link IBankTransponderReceivedDelegate} to be informed of received {@link BankTransponderData BankTransponderData}s. */
    public final IBankTransponderReceivedDelegate<BankTransponderData> getTransponderReceivedDelegate()
    {
        return transponderReceivedDelegate;
    }
    
    /** {@inheritDoc} */
    @Override
    protected boolean processReceivedLine(String line, String tag, String data, boolean moreAvailable) throws Exception
    {
        boolean consumed = super.processReceivedLine(line, tag, data, moreAvailable);
        
        if(!consumed && getResponseStarted())
        {
            // The four tags are tested independently. Because they differ, at most one of them
            // matches a given line.
            if("BH".equals(tag))
            {
                // Each BH line replaces the stored header. Transponders received afterwards are
                // given this latest header.
                BankHeader bankHeader = BankHeader.instanceFrom(data);
                this.setBankHeader(bankHeader);
                // The header is stored before the delegate runs, so the delegate can already read
                // it through getBankHeader.
                if(getBankHeaderReceivedDelegate() != null)
                {
                    getBankHeaderReceivedDelegate().headerReceived(bankHeader);
                }
                consumed = true;
            }
            
            if("SU".equals(tag))
            {
                BankSummary bankSummary = BankSummary.instanceFrom(data);
                this.setBankSummary(bankSummary);
                if(getBankSummaryReceivedDelegate() != null)
                {
                    getBankSummaryReceivedDelegate().summaryReceived(bankSummary);
                }
                consumed = true;
            }
            
            // SM lines parse to the same BankSummary type as SU lines, but they are kept in a
            // separate field and sent to a separate delegate.
            if("SM".equals(tag))
            {
                BankSummary bankSummary = BankSummary.instanceFrom(data);
                this.setMultibankSummary(bankSummary);
                if(getMultibankSummaryReceivedDelegate() != null)
                {
                    getMultibankSummaryReceivedDelegate().summaryReceived(bankSummary);
                }
                consumed = true;
            }
            
            if("SD".equals(tag))
            {
                DatastoreSummary datastoreSummary = DatastoreSummary.instanceFrom(data);
                this.setDatastoreSummary(datastoreSummary);
                if(getDatastoreSummaryReceivedDelegate() != null)
                {
                    getDatastoreSummaryReceivedDelegate().summaryReceived(datastoreSummary);
                }
                consumed = true;
            }
            
            // The transponder responder sees only the lines that none of the four tags matched.
            if(!consumed)
            {
                consumed = transponderResponder.processReceivedLine(tag, data);
            }
            // Every consumed line, including transponder lines, is added to the response text.
            if(consumed)
            {
                appendToResponse(line);
            }
        }
            
        return consumed;
    }
    
    /** {@inheritDoc} */
    @Override
    protected boolean responseDidReceiveParameter(String parameter)
    {
        // Command parameters are tried before the bank headers.
        boolean parameterMatched = CommandParameters.parseParameterFor(this, parameter);
        if(!parameterMatched)
        {
            // Check for Bank command one or two letter headers commands with optional value(s)
            // These are ordered by leading letter; unmatched second letters fall through to the next case
            if(parameter.length() > 1)
            {
                // Try checking the header type to identify the parameter
                switch(parameter.charAt(0))
                {
                // Each case breaks only inside a matching branch. A new case must keep its break
                // there, or it will also run the tests of every later case.
                case 'b':
                    if(parameter.charAt(1) == 'n')
                    {
                        // An empty or non-numeric value makes Integer.parseInt throw
                        // NumberFormatException, which reaches the caller. The same applies to gn,
                        // md, mr and mt.
                        setBankNumber(Integer.parseInt(parameter.substring(2).trim()));
                        parameterMatched = true;
                        break;
                    }
                    //$FALL-THROUGH$
                case 'g':
                    if(parameter.charAt(1) == 'o')
                    {
                        setExecute(TriState.YES);
                        parameterMatched = true;
                        break;
                    }
                    if(parameter.charAt(1) == 'm')
                    {
                        setMultibankExecute(TriState.YES);
                        parameterMatched = true;
                        break;
                    }
                    if(parameter.charAt(1) == 'n')
                    {
                        setSlotNumber(Integer.parseInt(parameter.substring(2).trim()));
                        parameterMatched = true;
                        break;
                    }
                    //$FALL-THROUGH$
                case 'm':
                    if(parameter.charAt(1) == 'b')
                    {
                        // The value is trimmed and then split into slot numbers by NumberList.
                        setMultibankSequence(NumberList.parse(parameter.substring(2).trim()));
                        parameterMatched = true;
                        break;
                    }
                    if(parameter.charAt(1) == 'c')
                    {
                        setMultibankCopy(TriState.YES);
                        parameterMatched = true;
                        break;
                    }
                    if(parameter.charAt(1) == 'd')
                    {
                        setMultibankHaltOnDuration(Integer.parseInt(parameter.substring(2).trim()));
                        parameterMatched = true;
                        break;
                    }
                    if(parameter.charAt(1) == 'r')
                    {
                        setMultibankHaltOnRounds(Integer.parseInt(parameter.substring(2).trim()));
                        parameterMatched = true;
                        break;
                    }
                    if(parameter.charAt(1) == 't')
                    {
                        setMultibankHaltOnTags(Integer.parseInt(parameter.substring(2).trim()));
                        parameterMatched = true;
                        break;
                    }
                    //$FALL-THROUGH$
                case 'r':
                    if(parameter.charAt(1) == 'e')
                    {
                        setReset(TriState.YES);
                        parameterMatched = true;
                        break;
                    }
                    if(parameter.charAt(1) == 'm')
                    {
                        // TriState.Parse receives the untrimmed text after the header.
                        setRepeatMultibank(TriState.Parse(parameter.substring(2)));
                        parameterMatched = true;
                        break;
                    }
                    //$FALL-THROUGH$
                case 's':
                    if(parameter.charAt(1) == 'm')
                    {
                        setIncludeMultibankSummary(TriState.Parse(parameter.substring(2)));
                        parameterMatched = true;
                        break;
                    }
                    // A parameter that gets this far unmatched is reported as not consumed, and
                    // the base class is not consulted. A first letter with no case here also
                    // leaves parameterMatched false.
                    parameterMatched = false;
                    break;
                }
            }
            else
            {
                // Single-character parameters go straight to the base class.
                parameterMatched = super.responseDidReceiveParameter(parameter);
            }
        }
        
        // False leaves the parameter unconsumed.
        return parameterMatched;
    }
    
    /** Sets the most recently received BankHeader. */
    private void setBankHeader(BankHeader bankHeader)
    {
        this.bankHeader = bankHeader;
    }

    /** An instance of {@link IBankHeaderReceivedDelegate} to be informed of received {@link BankHeader BankHeader}s. */
    public final void setBankHeaderReceivedDelegate(IBankHeaderReceivedDelegate bankHeaderReceivedDelegate)
    {
        this.bankHeaderReceivedDelegate = bankHeaderReceivedDelegate;
    }
    
    /** The Bank number.
     * Default value -1.
     * <p>Pass -1 to leave unassigned. */
    public void setBankNumber(int bankNumber)
    {
        this.bankNumber = bankNumber;
    }

    /** Sets the most recently received BankSummary. */
    public void setBankSummary(BankSummary bankSummary)
    {
        this.bankSummary = bankSummary;
    }
    /** An instance of {@link IBankSummaryReceivedDelegate} to be informed of received {@link BankSummary BankSummary}s. */
    public final void setBankSummaryReceivedDelegate(IBankSummaryReceivedDelegate bankSummaryReceivedDelegate)
    {
        this.bankSummaryReceivedDelegate = bankSummaryReceivedDelegate;
    }
    
    /** An instance of {@link IDatastoreSummaryReceivedDelegate} to be informed of received {@link DatastoreSummary DatastoreSummary}s if any. */
    public final void setDatastoreSummaryReceivedDelegate(IDatastoreSummaryReceivedDelegate datastoreSummaryReceivedDelegate)
    {
        this.datastoreSummaryReceivedDelegate = datastoreSummaryReceivedDelegate;
    }
    /** When {@link TriState#YES YES} the bank is executed.
     * Default value {@link TriState#NOT_SPECIFIED NOT_SPECIFIED}. */
    public void setExecute(TriState execute)
    {
        this.execute = execute;
    }
    /** Whether a summary for the multibank should be included.
     * @see #getMultibankSummary()
     * <p>Default value {@link TriState#NOT_SPECIFIED NOT_SPECIFIED}.
     * <p>Pass {@link TriState#NOT_SPECIFIED NOT_SPECIFIED} to leave unassigned. */
    public void setIncludeMultibankSummary(TriState includeMultibankSummary)
    {
        this.includeMultibankSummary = includeMultibankSummary;
    }
    /** When {@link TriState#YES YES} the multibank copy is requested.
     * Default value {@link TriState#NOT_SPECIFIED NOT_SPECIFIED}. */
    public void setMultibankCopy(TriState multibankCopy)
    {
        this.multibankCopy = multibankCopy;
    }
    /** When {@link TriState#YES YES} the multibank is executed.
     * Default value {@link TriState#NOT_SPECIFIED NOT_SPECIFIED}. */
    public void setMultibankExecute(TriState multibankExecute)
    {
        this.multibankExecute = multibankExecute;
    }
    /** The duration after which the multibank halts.
     * Default value -1.
     * <p>Pass -1 to leave unassigned. */
    public void setMultibankHaltOnDuration(int multibankHaltOnDuration)
    {
        this.multibankHaltOnDuration = multibankHaltOnDuration;
    }
    /** The number of multibank rounds after which the multibank halts.
     * Default value -1.
     * <p>Pass -1 to leave unassigned. */
    public void setMultibankHaltOnRounds(int multibankHaltOnRounds)
    {
        this.multibankHaltOnRounds = multibankHaltOnRounds;
    }
    /** The number of tags after which the multibank halts.
     * Default value -1.
     * <p>Pass -1 to leave unassigned. */
    public void setMultibankHaltOnTags(int multibankHaltOnTags)
    {
        this.multibankHaltOnTags = multibankHaltOnTags;
    }
    /**
     * The sequence of slots used by the multibank.
     * 
     * @param slots the slot numbers in the sequence to use or null or empty for none.
     */
    public void setMultibankSequence(int... slots)
    {
        // The array is kept by reference, so later changes by the caller alter the next command
        // line.
        this.multibankSequence = slots;
    }
    /** An instance of {@link IBankSummaryReceivedDelegate} to be informed of received {@link #getMultibankSummary() MultibankSummary}s info. */
    public final void setMultibankSummaryReceivedDelegate(IBankSummaryReceivedDelegate multibankSummaryReceivedDelegate)
    {
        this.multibankSummaryReceivedDelegate = multibankSummaryReceivedDelegate;
    }
    /** {@inheritDoc} */
    @Override
    public final void setReadParameters(TriState readParameters)
    {
        this.readParameters = readParameters;
    }
    /** Whether to repeat the multibank sequence.
     * Default value {@link TriState#NOT_SPECIFIED NOT_SPECIFIED}.
     * <p>Pass {@link TriState#NOT_SPECIFIED NOT_SPECIFIED} to leave unassigned. */
    public void setRepeatMultibank(TriState repeatMultibank)
    {
        this.repeatMultibank = repeatMultibank;
    }

    /** When {@link TriState#YES YES} a reset is requested.
     * Default value {@link TriState#NOT_SPECIFIED NOT_SPECIFIED}. */
    public void setReset(TriState reset)
    {
        this.reset = reset;
    }

    /** {@inheritDoc} */
    @Override
    public final void setResetParameters(TriState resetParameters)
    {
        this.resetParameters = resetParameters;
    }

    /** The Bank Slot Number.
     * Default value -1.
     * <p>Pass -1 to leave unassigned. */
    public void setSlotNumber(int slotNumber)
    {
        this.slotNumber = slotNumber;
    }

    /** {@inheritDoc} */
    @Override
    public final void setTakeNoAction(TriState takeNoAction)
    {
        this.takeNoAction = takeNoAction;
    }
    
    /**
     * An instance of {@link IBankTransponderReceivedDelegate} to be informed of received {@link BankTransponderData BankTransponderData}s
     */
    public final void setTransponderReceivedDelegate(IBankTransponderReceivedDelegate<BankTransponderData> transponderReceivedDelegate)
    {
        this.transponderReceivedDelegate = transponderReceivedDelegate;
    }

    
    /** {@inheritDoc} */
    @Override
    public final boolean implementsReadParameters()
    {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean implementsResetParameters()
    {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean implementsTakeNoAction()
    {
        return false;
    }

    /**
     * Only processReceivedLine sets this, from SM lines.
     */
    private void setMultibankSummary(BankSummary multibankSummary)
    {
        this.multibankSummary = multibankSummary;
    }
    
    // IBankTransponderReceivedDelegate
    @Override
    public void transponderReceived(MutableBankTransponderData bankTransponderData)
    {
        // With no delegate, the transponder data goes no further and no header is attached.
        if(transponderReceivedDelegate != null)
        {
            // The header is the last BH line received, or null if none has arrived yet. The data
            // object is updated in place before it is passed on.
            bankTransponderData.setBankHeader(bankHeader);  // Provide the current header in the transponder data
            transponderReceivedDelegate.transponderReceived(bankTransponderData);
        }
    }

    /** Sets the most recently received DatastoreSummary. */
    private void setDatastoreSummary(DatastoreSummary datastoreSummary)
    {
        this.datastoreSummary = datastoreSummary;
    }

    
    // Bank Command parameters

    private TriState readParameters;
    private TriState resetParameters;
    private TriState takeNoAction;
    private int bankNumber;
    private TriState execute;
    private TriState multibankExecute;
    private int slotNumber;
    private int[] multibankSequence;
    private TriState multibankCopy;
    private int multibankHaltOnDuration;
    private int multibankHaltOnRounds;
    private int multibankHaltOnTags;
    private TriState reset;
    private TriState repeatMultibank;
    private TriState includeMultibankSummary;

    // The following are NOT command parameters - delegates and storage for responses

    private IBankTransponderReceivedDelegate transponderReceivedDelegate;
    private BankHeader bankHeader;
    private IBankHeaderReceivedDelegate bankHeaderReceivedDelegate;
    private BankSummary bankSummary;
    private IBankSummaryReceivedDelegate bankSummaryReceivedDelegate;
    private BankSummary multibankSummary;
    private IBankSummaryReceivedDelegate multibankSummaryReceivedDelegate;
    private DatastoreSummary datastoreSummary;
    private IDatastoreSummaryReceivedDelegate datastoreSummaryReceivedDelegate;

    /**
     * Created once in the constructor and reused for every response.
     */
    private final BankTransponderResponder transponderResponder;
}
