/*
 * Sends a ".pa" command and reads back the bank slot configuration the device reports. The command
 * line is the base command plus the shared parameters that CommandParameters appends. Replies go
 * first to the base class; any BS line that follows the opening line is parsed into a BankSlot,
 * which callers read through getBankSlot. Echoed parameters are matched against the shared set
 * before falling back to the base class.
 */
package com.uk.tsl.rfid.asciiprotocol.commands.storm;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.parameters.CommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.BankSlot;

/// ASCII command implementation for showing the Bank Configuration on Tag (PA)
public class PACommand extends AsciiSelfResponderCommandBase implements ICommandParameters
{
    private TriState readParameters;
    private TriState resetParameters;
    private TriState takeNoAction;
    /**
     * Holds the bank slot from the latest BS reply line; it stays null until one is handled.
     */
    private BankSlot bankSlot;

    public PACommand() {
        super(".pa");

        CommandParameters.setDefaultParametersFor(this);
    }

    private void setBankSlot(BankSlot value) {
        bankSlot = value;
    }

    /// Creates a new synchronous PA command
    public static PACommand synchronousCommand() {
        PACommand command = new PACommand();

        // The command is its own responder, so its reply lines reach processReceivedLine below.
        command.setSynchronousCommandResponder(command);
        return command;
    }

    @Override protected void buildCommandLine(StringBuilder sb) {
        super.buildCommandLine(sb);
        CommandParameters.appendToCommandLine(this, sb);
    }

    public BankSlot getBankSlot() {
        return this.bankSlot;
    }

    @Override
    public final TriState getReadParameters() {
        return this.readParameters;
    }

    @Override
    public final TriState getResetParameters() {
        return this.resetParameters;
    }

    @Override
    public final TriState getTakeNoAction() {
        return this.takeNoAction;
    }

    @Override protected boolean processReceivedLine(String line, String marker, String content, boolean moreAvailable) throws Exception {
        boolean handled = super.processReceivedLine(line, marker, content, moreAvailable);

        // Only lines the base class left unhandled are checked. A BS line is accepted only once
        // the response has started, so one arriving before the opening line returns false.
        if (!handled) {
            if (getResponseStarted()) {
                if ("BS".equals(marker)) {
                    setBankSlot(BankSlot.instanceFrom(content));
                    appendToResponse(line);
                    handled = true;
                }
            }
        }
        return handled;
    }

    @Override protected boolean responseDidReceiveParameter(String parameter) {
        // Shared parameters are tried first, and anything else goes to the base class.
        boolean handled = CommandParameters.parseParameterFor(this, parameter);
        if (!handled) {
            handled = super.responseDidReceiveParameter(parameter);
        }
        return handled;
    }

    @Override
    public final void setReadParameters(TriState value) {
        readParameters = value;
    }

    @Override
    public final void setResetParameters(TriState value) {
        resetParameters = value;
    }

    @Override
    public final void setTakeNoAction(TriState value) {
        takeNoAction = value;
    }

    /**
     * Of the shared parameters, only reset parameters are reported as supported.
     */
    @Override
    public final boolean implementsReadParameters() {
        return false;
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
