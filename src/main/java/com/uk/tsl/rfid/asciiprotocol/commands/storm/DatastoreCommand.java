package com.uk.tsl.rfid.asciiprotocol.commands.storm;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.enumerations.storm.DatastoreClearStatusMode;
import com.uk.tsl.rfid.asciiprotocol.enumerations.storm.DatastoreRead;
import com.uk.tsl.rfid.asciiprotocol.enumerations.storm.DatastoreReportLevel;
import com.uk.tsl.rfid.asciiprotocol.parameters.CommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.DatastoreData;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.DatastoreSummary;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.IDatastoreDataReceivedDelegate;

/// ASCII command implementation to extract datastore content from devices that support the ability to offload tag data
/// (e.g. Storm)
public class DatastoreCommand extends AsciiSelfResponderCommandBase implements ICommandParameters
{
    private TriState readParameters;
    private TriState resetParameters;
    private TriState takeNoAction;
    private TriState showAvailableSize;
    private TriState releaseMemory;
    private TriState reset;
    private DatastoreRead read;
    private int maxAttempts;
    private DatastoreReportLevel reportLevel;
    private String matchEPC;
    private String matchTID;
    private int matchOffset;
    private String parameter1;
    private String parameter2;
    private String parameter3;
    private String parameter4;
    private String parameter5;
    private String parameter6;
    private String parameter7;
    private String parameter8;
    private String parameter9;
    private int itemCount;
    private int size;
    private DatastoreClearStatusMode clearStatusBytes;
    /**
     * Latest summary details
     */
    private DatastoreSummary summary;
    private IDatastoreDataReceivedDelegate datastoreDataReceivedDelegate;

    public DatastoreCommand() {
        super(".ds");

        // The shared options take their defaults first. The fields below are then set to their
        // unset values of NOT_SPECIFIED, -1 or null, each of which buildCommandLine omits.
        CommandParameters.setDefaultParametersFor(this);

        setShowAvailableSize(TriState.NOT_SPECIFIED);
        setReleaseMemory(TriState.NOT_SPECIFIED);
        setReset(TriState.NOT_SPECIFIED);
        setRead(DatastoreRead.NOT_SPECIFIED);
        setMaxAttempts(-1);
        setReportLevel(DatastoreReportLevel.NOT_SPECIFIED);
        setMatchEPC(null);
        setMatchTID(null);
        setMatchOffset(-1);
        setParameter1(null);
        setParameter2(null);
        setParameter3(null);
        setParameter4(null);
        setParameter5(null);
        setParameter6(null);
        setParameter7(null);
        setParameter8(null);
        setParameter9(null);
        setClearStatusBytes(DatastoreClearStatusMode.NOT_SPECIFIED);
        // A value of -1 means the device has not reported one. These two change only through IC
        // and SZ reply lines.
        this.setItemCount(-1);
        this.setSize(-1);
    }

    private void setItemCount(int value) {
        itemCount = value;
    }

    private void setSize(int value) {
        size = value;
    }

    /// Creates a new synchronous ds command
    public static DatastoreCommand synchronousCommand() {
        DatastoreCommand command = new DatastoreCommand();

        command.setSynchronousCommandResponder(command);
        return command;
    }

    @Override
    protected void buildCommandLine(StringBuilder sb) {
        // The order is fixed: the base command text comes first, then the shared options from
        // CommandParameters, then the datastore options in the sequence below.
        super.buildCommandLine(sb);
        CommandParameters.appendToCommandLine(this, sb);

        // Only NOT_SPECIFIED leaves a switch flag out. YES and NO both write the bare flag, so
        // setReset(TriState.NO) still adds "-re".
        if (getShowAvailableSize() != TriState.NOT_SPECIFIED) {
            sb.append("-sz");
        }
        if (getReleaseMemory() != TriState.NOT_SPECIFIED) {
            sb.append("-rm");
        }
        if (getReset() != TriState.NOT_SPECIFIED) {
            sb.append("-re");
        }
        if (getRead() != DatastoreRead.NOT_SPECIFIED) {
            sb.append(String.format("-rd%s", getRead().getArgument()));
        }
        // Values of 0 or less, including the -1 default, are left out so the device default
        // applies. A value of 3 gives "-ma3". Numbers use Constants.COMMAND_LOCALE, so the digits
        // do not depend on the default locale.
        if (getMaxAttempts() > 0) {
            sb.append(String.format(Constants.COMMAND_LOCALE, "-ma%d", getMaxAttempts()));
        }
        if (getReportLevel() != DatastoreReportLevel.NOT_SPECIFIED) {
            sb.append(String.format("-rl%s", getReportLevel().getArgument()));
        }
        // String values are written as given, with no escaping or checks. Null leaves the option
        // out, and an empty string writes the bare prefix "-ep".
        if (getMatchEPC() != null) {
            sb.append(String.format("-ep%s", getMatchEPC()));
        }
        if (getMatchTID() != null) {
            sb.append(String.format("-td%s", getMatchTID()));
        }
        // As with -ma, only positive offsets are written, so 0 and the -1 default both leave -mo
        // out.
        if (getMatchOffset() > 0) {
            sb.append(String.format(Constants.COMMAND_LOCALE, "-mo%d", getMatchOffset()));
        }
        if (getParameter1() != null) {
            sb.append(String.format("-d1%s", getParameter1()));
        }
        if (getParameter2() != null) {
            sb.append(String.format("-d2%s", getParameter2()));
        }
        if (getParameter3() != null) {
            sb.append(String.format("-d3%s", getParameter3()));
        }
        if (getParameter4() != null) {
            sb.append(String.format("-d4%s", getParameter4()));
        }
        if (getParameter5() != null) {
            sb.append(String.format("-d5%s", getParameter5()));
        }
        if (getParameter6() != null) {
            sb.append(String.format("-d6%s", getParameter6()));
        }
        if (getParameter7() != null) {
            sb.append(String.format("-d7%s", getParameter7()));
        }
        if (getParameter8() != null) {
            sb.append(String.format("-d8%s", getParameter8()));
        }
        if (getParameter9() != null) {
            sb.append(String.format("-d9%s", getParameter9()));
        }
        if (getClearStatusBytes() != DatastoreClearStatusMode.NOT_SPECIFIED) {
            sb.append(String.format("-cs%s", getClearStatusBytes().getArgument()));
        }
    }

    /// Allows configuration of whether and how the device clears the datastore status bytes
    public DatastoreClearStatusMode getClearStatusBytes() {
        return clearStatusBytes;
    }

    /// A delegate called when datastore data is received
    public final IDatastoreDataReceivedDelegate getDatastoreDataReceivedDelegate() {
        // This is optional, and when it is null DS lines are not passed on.
        return datastoreDataReceivedDelegate;
    }

    /// When dumping the datastore it tells us how many items to expect, -1 when not reported
    public int getItemCount() {
        return itemCount;
    }

    /// The EPC to match (-ep)
    public String getMatchEPC() {
        return matchEPC;
    }

    /// The match offset (-mo), -1 implies that the value hasn't been set
    public int getMatchOffset() {
        return matchOffset;
    }

    /// The TID to match (-td)
    public String getMatchTID() {
        return matchTID;
    }

    /// Specifies the maximum number of attempts, -1 implies
    /// that the value hasn't been set and the device default is used (instead)
    public int getMaxAttempts() {
        return maxAttempts;
    }

    /// Parameter 1 (-d1)
    public String getParameter1() {
        return parameter1;
    }

    /// Parameter 2 (-d2)
    public String getParameter2() {
        return parameter2;
    }

    /// Parameter 3 (-d3)
    public String getParameter3() {
        return parameter3;
    }

    /// Parameter 4 (-d4)
    public String getParameter4() {
        return parameter4;
    }

    /// Parameter 5 (-d5)
    public String getParameter5() {
        return parameter5;
    }

    /// Parameter 6 (-d6)
    public String getParameter6() {
        return parameter6;
    }

    /// Parameter 7 (-d7)
    public String getParameter7() {
        return parameter7;
    }

    /// Parameter 8 (-d8)
    public String getParameter8() {
        return parameter8;
    }

    /// Parameter 9 (-d9)
    public String getParameter9() {
        return parameter9;
    }

    /// The datastore read mode (-rd)
    public DatastoreRead getRead() {
        return read;
    }

    @Override
    public final TriState getReadParameters() {
        return this.readParameters;
    }

    /// Whether the datastore memory is released (-rm)
    public TriState getReleaseMemory() {
        return releaseMemory;
    }

    /// Configures the level of data logged in the datastore
    public DatastoreReportLevel getReportLevel() {
        return reportLevel;
    }

    /// Whether the datastore is reset (-re)
    public TriState getReset() {
        return reset;
    }

    @Override
    public final TriState getResetParameters() {
        return resetParameters;
    }

    /// Whether the available size of the datastore is reported (-sz)
    public TriState getShowAvailableSize() {
        return showAvailableSize;
    }

    /// If the available size flag is present on the original command then this will tell us how much space is available in the datastore
    public int getSize() {
        return size;
    }

    /// Latest summary details
    public DatastoreSummary getSummary() {
        return summary;
    }

    @Override
    public final TriState getTakeNoAction() {
        return takeNoAction;
    }

    @Override
    protected boolean processReceivedLine(String line, String marker, String content, boolean moreAvailable) throws Exception {
        boolean handled = super.processReceivedLine(line, marker, content, moreAvailable);

        // Datastore lines are consumed only after the response has started, and only when the base
        // class did not handle the line itself.
        if (!handled && getResponseStarted()) {
            if ("IC".equals(marker)) {
                // The content must be a decimal integer after trimming, or Integer.parseInt throws
                // NumberFormatException out of this method.
                setItemCount(Integer.parseInt(content.trim()));
                handled = true;
            } else if ("SZ".equals(marker)) {
                setSize(Integer.parseInt(content.trim()));
                handled = true;
            } else if ("DS".equals(marker)) {
                // Notify anyone who is listening
                DatastoreData datastoreData = DatastoreData.instanceFrom(content);

                if (getDatastoreDataReceivedDelegate() != null) {
                    getDatastoreDataReceivedDelegate().dataReceived(datastoreData);
                }
                handled = true;
            } else if ("SD".equals(marker)) {
                summary = DatastoreSummary.instanceFrom(content);
                handled = true;
            }

            // Append the handled line to the complete response
            if (handled) {
                appendToResponse(line);
            }
        }
        return handled;
    }

    @Override
    protected boolean responseDidReceiveParameter(String parameter) {
        // Echoed parameters are read back into properties, with shared ones going to
        // CommandParameters first. The two-character length check keeps substring(2) in range. The
        // flags sz, rm and re set YES whatever follows them.
        if (!CommandParameters.parseParameterFor(this, parameter) && parameter.length() >= 2) {
            if (parameter.startsWith("sz")) {
                setShowAvailableSize(TriState.YES);
            } else if (parameter.startsWith("rm")) {
                setReleaseMemory(TriState.YES);
            } else if (parameter.startsWith("re")) {
                setReset(TriState.YES);
            } else if (parameter.startsWith("rd")) {
                setRead(DatastoreRead.Parse(parameter.substring(2)));
            } else if (parameter.startsWith("ma")) {
                // "ma5" sets 5, and a value that is not a number throws NumberFormatException.
                setMaxAttempts(Integer.parseInt(parameter.substring(2).trim()));
            } else if (parameter.startsWith("rl")) {
                setReportLevel(DatastoreReportLevel.Parse(parameter.substring(2)));
            } else if (parameter.startsWith("mo")) {
                setMatchOffset(Integer.parseInt(parameter.substring(2).trim()));
            } else if (parameter.startsWith("cs")) {
                setClearStatusBytes(DatastoreClearStatusMode.Parse(parameter.substring(2)));
            } else {
                // Prefixes not known here, including ep, td and d1 to d9, go to the base class.
                return super.responseDidReceiveParameter(parameter);
            }
        }
        return true;
    }

    /// Allows configuration of whether and how the device clears the datastore status bytes
    public void setClearStatusBytes(DatastoreClearStatusMode value) {
        clearStatusBytes = value;
    }

    /// A delegate called when datastore data is received
    public final void setDatastoreDataReceivedDelegate(IDatastoreDataReceivedDelegate value) {
        datastoreDataReceivedDelegate = value;
    }

    /// The EPC to match (-ep)
    public void setMatchEPC(String value) {
        matchEPC = value;
    }

    /// The match offset (-mo), -1 implies that the value hasn't been set
    public void setMatchOffset(int value) {
        matchOffset = value;
    }

    /// The TID to match (-td)
    public void setMatchTID(String value) {
        matchTID = value;
    }

    /// Specifies the maximum number of attempts, -1 implies
    /// that the value hasn't been set and the device default is used (instead)
    public void setMaxAttempts(int value) {
        maxAttempts = value;
    }

    /// Parameter 1 (-d1)
    public void setParameter1(String value) {
        parameter1 = value;
    }

    /// Parameter 2 (-d2)
    public void setParameter2(String value) {
        parameter2 = value;
    }

    /// Parameter 3 (-d3)
    public void setParameter3(String value) {
        parameter3 = value;
    }

    /// Parameter 4 (-d4)
    public void setParameter4(String value) {
        parameter4 = value;
    }

    /// Parameter 5 (-d5)
    public void setParameter5(String value) {
        parameter5 = value;
    }

    /// Parameter 6 (-d6)
    public void setParameter6(String value) {
        parameter6 = value;
    }

    /// Parameter 7 (-d7)
    public void setParameter7(String value) {
        parameter7 = value;
    }

    /// Parameter 8 (-d8)
    public void setParameter8(String value) {
        parameter8 = value;
    }

    /// Parameter 9 (-d9)
    public void setParameter9(String value) {
        parameter9 = value;
    }

    /// The datastore read mode (-rd)
    public void setRead(DatastoreRead value) {
        this.read = value;
    }

    @Override
    public final void setReadParameters(TriState value) {
        readParameters = value;
    }

    /// Whether the datastore memory is released (-rm)
    public void setReleaseMemory(TriState value) {
        releaseMemory = value;
    }

    /// Configures the level of data logged in the datastore
    public void setReportLevel(DatastoreReportLevel value) {
        this.reportLevel = value;
    }

    /// Whether the datastore is reset (-re)
    public void setReset(TriState value) {
        reset = value;
    }

    @Override
    public final void setResetParameters(TriState value) {
        resetParameters = value;
    }

    /// Whether the available size of the datastore is reported (-sz)
    public void setShowAvailableSize(TriState value) {
        showAvailableSize = value;
    }

    @Override
    public final void setTakeNoAction(TriState value) {
        takeNoAction = value;
    }

    /**
     * This command reports support for read and reset parameters but not for take-no-action.
     */
    @Override
    public final boolean implementsReadParameters() {
        return true;
    }

    @Override
    public final boolean implementsResetParameters() {
        return true;
    }

    @Override
    public final boolean implementsTakeNoAction() {
        return false;
    }

}
