package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.enumerations.BatterySaverMode;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.parameters.CommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;
import com.uk.tsl.utils.StringHelper;

/**
 * Builds the ".sy" command line and parses the reply into the same fields that the setters fill.
 */
public class SystemCommand extends AsciiSelfResponderCommandBase implements ICommandParameters
{
	// Command line parameter state variables
	private TriState readParameters;
	private TriState resetParameters;
	private TriState takeNoAction;

	private BatterySaverMode batterySaverMode = BatterySaverMode.NOT_SPECIFIED;
	private int ePopLoqBaudRate;
	private int systemVolume = -1;

	/**
	 * Creates a command that responds to itself synchronously
	 */
	public static SystemCommand synchronousCommand()
	{
		SystemCommand command = new SystemCommand();
		// The command is its own responder, so reply values are written back into this instance's
		// fields.
		command.setSynchronousCommandResponder(command);
		return command;
	}

	public SystemCommand()
	{
		super(".sy");
		// The TriState fields have no initial value at declaration and get their starting values
		// here.
		CommandParameters.setDefaultParametersFor(this);

		ePopLoqBaudRate = -1;

		batterySaverMode = BatterySaverMode.NOT_SPECIFIED;
		systemVolume = -1;
	}

	protected void buildCommandLine(StringBuilder commandLine)
	{
		// Handle the command line options handled directly by this base class
		super.buildCommandLine(commandLine);

		CommandParameters.appendToCommandLine(this, commandLine);

		// The setter only accepts 9600 to 1500000, so -1 exists only from the constructor and
		// means "do not send -eb". Once a rate is set, it cannot be put back to -1.
		if (getEPopLoqBaudRate() >= 0)
		{
			commandLine.append(String.format(Constants.COMMAND_LOCALE, "-eb%d", getEPopLoqBaudRate()));
		}
		if (getBatterySaverMode() != BatterySaverMode.NOT_SPECIFIED)
		{
			commandLine.append(String.format(Constants.COMMAND_LOCALE, "-bs%s", getBatterySaverMode().getArgument()));
		}
		// Zero is a real volume and is sent. Only negative values leave -sv out.
		if (getSystemVolume() >= 0)
		{
			commandLine.append(String.format(Constants.COMMAND_LOCALE, "-sv%d", getSystemVolume()));
		}
	}

	/**
	 * The current device Battery Saver mode, defined as an attribute
	 * 
	 * @return the Battery Saver mode
	 */
	public BatterySaverMode getBatterySaverMode()
	{
		return batterySaverMode;
	}

	/**
	 * The current Baud rate used for the e-PoploQ communications
	 * 
	 * @return the baud rate currently set
	 */
	public final int getEPopLoqBaudRate()
	{
		return ePopLoqBaudRate;
	}

	/* (non-Javadoc)
	 * @see com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters#getReadParameters()
	 */
	@Override
	public final TriState getReadParameters()
	{
		return readParameters;
	}

	/* (non-Javadoc)
	 * @see com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters#getResetParameters()
	 */
	@Override
	public final TriState getResetParameters()
	{
		return resetParameters;
	}

	/**
	 * The current System Volume
	 * 
	 * @return the volume, or a negative value when it is not sent
	 */
	public int getSystemVolume()
	{
		return systemVolume;
	}

	/* (non-Javadoc)
	 * @see com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters#getTakeNoAction()
	 */
	@Override
	public final TriState getTakeNoAction()
	{
		return takeNoAction;
	}

	protected boolean responseDidReceiveParameter(String parameter)
	{
		// The shared read/reset parameters are tried first. Only values they do not claim are
		// checked for eb, bs and sv, and anything else goes to the base class.
		if (!CommandParameters.parseParameterFor(this, parameter))
		{
			if (StringHelper.isNullOrEmpty(parameter))
			{
				return super.responseDidReceiveParameter(parameter);
			}
			else if (parameter.length() >= 2 && parameter.startsWith("eb"))
			{
				// A bare "eb" leaves an empty string, and Integer.parseInt throws
				// NumberFormatException on it. A reported rate outside 9600..1500000 makes the
				// setter throw IllegalArgumentException.
				setEPopLoqBaudRate(Integer.parseInt(parameter.substring(2).trim()));
			}
			else if (parameter.length() >= 2 && parameter.startsWith("bs"))
			{
				setBatterySaverMode(BatterySaverMode.Parse(parameter.substring(2)));
			}
			else if (parameter.length() >= 2 && parameter.startsWith("sv"))
			{
				// There is no range check here, so a negative reported volume is stored as "not
				// sent".
				setSystemVolume(Integer.parseInt(parameter.substring(2).trim()));
			}
			else
			{
				return super.responseDidReceiveParameter(parameter);
			}
		}
		return true;
	}

	/**
	 * Set the required Battery Saver mode
	 * 
	 * @param mode
	 *            the Battery Saver mode to set
	 */
	public void setBatterySaverMode(BatterySaverMode mode)
	{
		batterySaverMode = mode;
	}

	/**
	 * Set the Baud rate for the e-PoploQ communications
	 * 
	 * @param baudRate
	 *            the baudRate to set in the range {@link #minBaudRate()} ..
	 *            {@link #maxBaudRate()}
	 * 
	 * @throws IllegalArgumentException
	 *             if the rate is not within range
	 */
	public final void setEPopLoqBaudRate(int baudRate) throws IllegalArgumentException
	{
		// For example, 115200 passes, while 4800 or 2000000 throws.
		if (baudRate < minBaudRate() || baudRate > maxBaudRate())
		{
			throw new IllegalArgumentException(String.format(Constants.ERROR_LOCALE,
					"Baud rate (%d) is not in the range of %d to %d baud", baudRate, minBaudRate(), maxBaudRate()));
		}
		this.ePopLoqBaudRate = baudRate;
	}

	/* (non-Javadoc)
	 * @see com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters#setReadParameters(com.uk.tsl.rfid.asciiprotocol.enumerations.TriState)
	 */
	@Override
	public final void setReadParameters(TriState readParameters)
	{
		this.readParameters = readParameters;
	}

	/* (non-Javadoc)
	 * @see com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters#setResetParameters(com.uk.tsl.rfid.asciiprotocol.enumerations.TriState)
	 */
	@Override
	public final void setResetParameters(TriState resetParameters)
	{
		this.resetParameters = resetParameters;
	}

	/**
	 * Set the required System Volume
	 * 
	 * @param volume
	 *            the volume to set, or a negative value to not send it
	 */
	public void setSystemVolume(int volume)
	{
		systemVolume = volume;
	}

	/* (non-Javadoc)
	 * @see com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters#setTakeNoAction(com.uk.tsl.rfid.asciiprotocol.enumerations.TriState)
	 */
	@Override
	public final void setTakeNoAction(TriState takeNoAction)
	{
		this.takeNoAction = takeNoAction;
	}

	private static final int maxBaudRate()
	{
		return 1500000;
	}

	private static final int minBaudRate()
	{
		return 9600;
	}

	/* (non-Javadoc)
	 * @see com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters#implementsReadParameters()
	 */
	@Override
	public final boolean implementsReadParameters()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters#implementsResetParameters()
	 */
	@Override
	public final boolean implementsResetParameters()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters#implementsTakeNoAction()
	 */
	@Override
	public final boolean implementsTakeNoAction()
	{
		// takeNoAction is reported as unsupported, even though its getter and setter still hold a
		// value.
		return false;
	}
}
