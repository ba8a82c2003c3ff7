/*
 * Builds the ".mt" command that mounts or dismounts storage and parses its replies. The line is
 * the base text, then the shared parameters, then a mount flag. Of the parameter options, only
 * read-parameters is reported as supported.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.parameters.CommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;

public class MountCommand extends AsciiSelfResponderCommandBase implements ICommandParameters {

	private TriState mountStorage;
	private TriState readParameters;
	private TriState resetParameters;
	private TriState takeNoAction;
	
	public MountCommand() {
		super(".mt");
		
		// Applies the shared parameter defaults to each new instance before any caller sets
		// values.
		CommandParameters.setDefaultParametersFor(this);
	}

	public static MountCommand synchronousCommand() {
		MountCommand cmd = new MountCommand();
		// The command answers to itself, so its replies reach its own parsing method below.
		cmd.setSynchronousCommandResponder(cmd);
		return cmd;
	}

	@Override
	protected void buildCommandLine(StringBuilder inoutCmdLine) {
		
		super.buildCommandLine(inoutCmdLine);
		
		CommandParameters.appendToCommandLine(this, inoutCmdLine);
		
		// Null leaves the mount flag off the line. YES appends -m, and any other value appends -d.
		if( getMountStorage() != null)
		{
			if( getMountStorage() == TriState.YES )
				inoutCmdLine.append("-m");
			else
				inoutCmdLine.append("-d");
		}
	}

	//region mountStorage property
	public final TriState getMountStorage() {
		return this.mountStorage;
	}

	public final void setMountStorage(TriState value) {
		this.mountStorage = value;
	}
	// endregion

	@Override
	protected boolean responseDidReceiveParameter(String parameter) {
		// Parameters the shared helper does not recognise fall back to the base class.
		if (!CommandParameters.parseParameterFor(this, parameter))
			return super.responseDidReceiveParameter(parameter);
		return true;
	}
	
	@Override
	public final boolean implementsReadParameters() {
		return true;
	}

	@Override
	public final boolean implementsResetParameters() {
		// Reset and take-no-action are reported as unsupported, yet their setters still store
		// values.
		return false;
	}

	@Override
	public final boolean implementsTakeNoAction() {
		return false;
	}

	@Override
	public final TriState getReadParameters() {
		return readParameters;
	}

	@Override
	public final void setReadParameters(TriState value) {
		this.readParameters = value;
	}

	@Override
	public final TriState getResetParameters() {
		return resetParameters;
	}

	@Override
	public final void setResetParameters(TriState value) {
		this.resetParameters = value;
	}

	@Override
	public final TriState getTakeNoAction() {
		return takeNoAction;
	}

	@Override
	public final void setTakeNoAction(TriState value) {
		this.takeNoAction = value;
	}

}
