package com.uk.tsl.rfid.asciiprotocol.commands.storm;

import com.uk.tsl.rfid.asciiprotocol.commands.IAsciiCommand;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiCommandResponderBase;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;
import com.uk.tsl.rfid.asciiprotocol.responders.IAsciiCommandResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.BankSlot;

import java.util.ArrayList;
import java.util.Locale;

/**
 * ASCII command implementation for the transmission of groups of bank configuration commands (e.g. PA).
 * They can be added to this class to be sent as a group
 *
 */
public class BankConfigurationGroup extends AsciiCommandResponderBase implements IAsciiCommand
{
    /**
     * Maximum total command line length of a group (used during batching of commands)
     */
    private static int maxCommandLength = (4 * 1024) - 96;

    /**
     * Contains the group of commands that this class will control
     */
    private ArrayList commands = new ArrayList();

    private double maxSynchronousWaitTime;
    private IAsciiCommandResponder synchronousCommandResponder;
    /**
     * Keeps track of the line length to ensure that it doesn't exceed the maximum command line length
     */
    private int commandLineLength = 0;
    /**
     * keeps track of any errors that we get relating to this class during the group of commands
     */
    private ArrayList groupErrors = new ArrayList();

    /**
     * Controls which command from the group that we're currently handling a reply for
     */
    private int commandIndex;
    /**
     * Temporarily holds an error object for the moment between receiving the command ID and any following error
     * codes/bank slot indexes that follow
     */
    private Error error;

    /**
     * Stores the current bank slot configuration for the current reply line
     */
    private BankSlot bankSlot;

    /**
     * Constructor
     */
    private BankConfigurationGroup() {
        setMaxSynchronousWaitTime(300);
        commandIndex = 0;
        commandLineLength = 0;
        // Until the first reply starts, getGroupErrors returns null rather than an empty list.
        groupErrors = null;
    }

    /**
     * Move to processing the next command or if at the end of the last command then expects the command group
     * to be complete
     */
    private void advanceCommandIndex()
    {
        // The last reply completes the group, whether it is OK or ER. The index goes back to 0 so
        // the object can be sent again, and the next CS for the first command starts a new
        // response.
        if (commandIndex == (commands.size() - 1)) {
            //Received all results
            commandComplete(true);

            //Set command index to 0 ready for reuse
            commandIndex = 0;
        } else {
            ++commandIndex;
        }
    }

    /**
     * Creates a new synchronous bank configuration group
     *
     * @return A new synchronous bank configuration group
     */
    public static BankConfigurationGroup synchronousCommand() {
        BankConfigurationGroup command = new BankConfigurationGroup();

        // The group parses its own reply lines, so it is its own synchronous responder.
        command.setSynchronousCommandResponder(command);
        return command;
    }

    /**
     * Appends a command to the current batch that this object is tracking
     *
     * @param command The command to append
     *
     * @return True if the command was appended.
     */
    public boolean append(AsciiSelfResponderCommandBase command) {
        // A command that would take the total past the limit is rejected and nothing changes. The
        // caller can then send this group and start another one with that command.
        int newCommandLength = commandLineLength + command.getCommandLine().length();
        if (newCommandLength <= maxCommandLength) {
            //Safe to add the command
            commands.add(command);
            commandLineLength = newCommandLength;
            return true;
        }
        return false;
    }

    /// Clears and responses and other state info from the last send
    @Override
    public void clearLastResponse() {
        super.clearLastResponse();
    }

    /// Gets the command line represented by the group of commands that this class is tracking
    @Override
    public String getCommandLine() {
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < commands.size(); index++) {
            // Each command goes on its own line ending in CR LF, and an empty group gives an empty
            // string.
            sb.append(((AsciiSelfResponderCommandBase) commands.get(index)).getCommandLine() + "\r\n");
        }
        return sb.toString();
    }

    /**
     * Gets the list of errors that have occurred during the group of commands
     * @return The ArrayList of errors that have occurred during the group of commands
     */
    public ArrayList<Error> getGroupErrors() {
        return groupErrors;
    }

    @Override
    public final double getMaxSynchronousWaitTime() {
        return maxSynchronousWaitTime;
    }

    @Override
    public final IAsciiCommandResponder getSynchronousCommandResponder() {
        return synchronousCommandResponder;
    }

    @Override protected boolean processReceivedLine(String line, String marker, String content, boolean moreAvailable) throws Exception {
        // With nothing appended there is no command to match a reply against.
        if (commands.isEmpty()) {
            //Invalid but ignore the message
            return false;
        }
        boolean handled = false;
        //Get the command that we're expecting output from
        AsciiCommandResponderBase currentCommand = (AsciiSelfResponderCommandBase) commands.get(commandIndex);
        // A group reply is a run of per-command replies in the order the commands were appended.
        // An opening CS line is handled only when it starts with the identifier of the command at
        // commandIndex, so replies out of order return false.
        if ("CS".equals(marker)) {
            if (content.startsWith(currentCommand.getCommandIdentifier())) {
                //Opening line
                if (commandIndex == 0) {
                    //Must be the start as it's the first command of the series
                    clearLastResponse();

                    //Update response state so that the base class knows what's happening
                    setResponseStarted(true);

                    //When this is the response to the first in the series then create the group errors list
                    groupErrors = new ArrayList();

                    responseDidStart();
                }
                //Store the line
                appendToResponse(line);
                // Every command gets a new Error holding its command line. It is kept only if an
                // ER line follows, and any BS line that comes before then is attached to it.
                error = new Error();
                error.setCommand(currentCommand.getCommandLine());
                handled = true;
            }
        }
        else if (getResponseStarted()) {
            if ("OK".equals(marker)) {
                appendToResponse(line);
                //Set up ready for processing of the next command (if there is one)
                advanceCommandIndex();
                handled = true;
            } else if ("ER".equals(marker)) {
                setErrorCode(content.trim());
                error.setCode(getErrorCode());
                // The code is also kept as the group's last error code through setErrorCode.
                groupErrors.add(error);
                appendToResponse(line);
                advanceCommandIndex();
                handled = true;
            } else if ("ME".equals(marker)) {
                appendToMessages(content);
                handled = true;
            } else if ("BS".equals(marker)) {
                bankSlot = BankSlot.instanceFrom(content);
                error.setBankSlot(bankSlot);
                handled = true;
            } else {
                //Unrecognised lines are not handled here
                return false;
            }

            //Append the other handled lines to the response; OK and ER lines are appended above
            if ("ME".equals(marker) || "BS".equals(marker)) {
                appendToResponse(line);
            }
        }
        return handled;
    }

    @Override
    public final void setMaxSynchronousWaitTime(double maxSynchronousWaitTime) {
        this.maxSynchronousWaitTime = maxSynchronousWaitTime;
    }

    @Override
    public final void setSynchronousCommandResponder(IAsciiCommandResponder asciiCommandResponder) {
        this.synchronousCommandResponder = asciiCommandResponder;
    }

    /**
     * Holds details of errors that occur
     */
    public class Error {
        private String command;
        private String code;
        private BankSlot bankSlot;

        /**
         * Returns the recorded bank slot configuration (if any) that was reported for the failed command
         * @return Bank slot configuration (if any) that was in use during the error
         */
        public BankSlot getBankSlot()
        {
            return bankSlot;
        }

        /**
         * Gets the error code
         * @return The error code
         */
        public String getCode()
        {
            return code;
        }

        /**
         * Gets the command that failed
         * @return The command that failed
         */
        public String getCommand()
        {
            return command;
        }

        /**
         * Sets the bank slot configuration that was in use when the command failed
         * @param bankSlot Bank slot configuration that was in use when the command failed
         */
        protected void setBankSlot(BankSlot bankSlot)
        {
            this.bankSlot = bankSlot;
        }

        /**
         * Sets the error code
         * @param code The error code
         */
        protected void setCode(String code)
        {
            this.code = code;
        }

        /**
         * Sets the command that failed
         * @param command The command that failed
         */
        protected void setCommand(String command)
        {
            this.command = command;
        }

        /**
         * Returns a string representing the object
         * @return A string representing the object
         */
        @Override
        public String toString()
        {
            // Formats with Locale.US, and a missing bank slot prints as null.
            return String.format(Locale.US, "Cmd: %s\nCode: %s\n%s", getCommand(), getCode(), getBankSlot());
        }
    }
}
