/*
 * Holds a reader's capabilities: model, region, carrier power range and three feature flags. The
 * no-argument constructor gives the fallback values, and DEVICE_DEFAULTS is a single shared
 * instance of them, so callers can recognise it by reference. The three-argument constructor first
 * applies the same defaults. It then derives the model from the version command's serial number.
 * It takes region and power from the region command when that command succeeded with usable
 * values. Otherwise it fills power, and sometimes region, from tables keyed on the serial number's
 * prefix.
 */
package com.uk.tsl.rfid.asciiprotocol;

import com.uk.tsl.rfid.asciiprotocol.commands.LinkProfileCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.ShowRegionCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.VersionInformationCommand;
import com.uk.tsl.utils.StringHelper;

/**
 * This class represents the properties of a device 
 */
public class DeviceProperties
{
	public DeviceProperties()
	{
		// Leaves model null and all three command fields null, so getModel returns null and
		// getLinkProfile returns -1 on such an instance.
		resetToDefaults();
	}

    /**
     * Minimum output power permitted
     */
    public final static int MINIMUM_ANTENNA_OUTPUT_POWER_LIMIT = 1;
    /**
     * Maximum output power permitted
     */
    public final static int MAXIMUM_ANTENNA_OUTPUT_POWER_LIMIT = 30;

    /**
     * The properties to use when there is no device connected
     */
    public final static DeviceProperties DEVICE_DEFAULTS = new DeviceProperties();

	private VersionInformationCommand informationCommand = null;

	public VersionInformationCommand getInformationCommand()
	{
		return informationCommand;
	}

    public final int getLinkProfile()
    {
    	// Only instances built without a link profile command, such as DEVICE_DEFAULTS, reach this
    	// branch.
    	if( linkProfileCommand == null )
    	{
    		return -1;
    	}
    	
        return linkProfileCommand.getProfile();
    }
	
    /**
     * The maximum output power
     */
    private int maximumCarrierPower;
    public final int getMaximumCarrierPower()
    {
        return maximumCarrierPower;
    }

    /**
     * The minimum output power
     */
    private int minimumCarrierPower;
    public final int getMinimumCarrierPower()
    {
        return minimumCarrierPower;
    }     

	private String model;
	
    /**
	 * The model of the device (e.g. "1128")
	 */
	public final String getModel()
	{
		return model;
	}
	
	private String region;
	
    /**
     * The region
     */
	public final String getRegion()
	{
		return region;
	}

	private boolean fastIdSupported;
    /**
     * Identifies whether the reader supports fastId
     * @return true when fast id is supported
     */
	public final boolean isFastIdSupported()
	{
		return fastIdSupported;
	}
	
	private boolean tagFocusSupported;
	/**
	 * Identifies whether tag focus is supported
	 * @return true when tag focus is supported
	 */
	public final boolean isTagFocusSupported()
	{		
		return tagFocusSupported;
	}
	

    private boolean  qtModeSupported;
    /**
     * Identifies whether QT Mode is supported
     * @return true when QT mode is supported
     */
    public final boolean isQTModeSupported()
    {
        return qtModeSupported;
    }
    
    /**
     * The link profile command read from the device
     */
	private	LinkProfileCommand linkProfileCommand = null;

    /**
     * Commands are stored before resetToDefaults runs, and resetToDefaults touches only power,
     * flags and region. Each branch below then overwrites just the values it knows. When info is
     * non-null, its serial number and the region command must be non-null, since both are
     * dereferenced without a check.
     */
    public DeviceProperties(VersionInformationCommand info, ShowRegionCommand region, LinkProfileCommand linkProfile)
    {
        informationCommand = info;
        regionCommand = region;
        linkProfileCommand = linkProfile;

        resetToDefaults();
        
        if (informationCommand != null)
        {
            String serial = informationCommand.getSerialNumber();
            String firmwareVersion = informationCommand.getFirmwareVersion();
            // The model is the serial up to its first '-', e.g. "ab12-x" gives "AB12", or the
            // whole serial when it has no '-'.
            model = serial.substring( 0, serial.indexOf('-') < 0 ? serial.length() : serial.indexOf('-') ).toUpperCase(Constants.COMMAND_LOCALE);

            // A missing firmware version is stored as -1; it is only used in the 1128 power
            // comparison below.
            int currentVersion = firmwareVersion == null ? -1 : StringHelper.comparableVersionValue(firmwareVersion);

            // readPower starts equal to readRegion and is cleared if the device reports a
            // non-positive limit. For example, a reported range of 0..30 keeps the read region but
            // falls back to the prefix table for power.
            boolean readRegion = regionCommand.isSuccessful();
            boolean readPower = readRegion;
            if (readRegion)
            {
                this.region = regionCommand.getRegion();
            	int lowPower = regionCommand.getMinimumOutputPower();
            	int highPower = regionCommand.getMaximumOutputPower();
                // Both limits must be positive before either is taken; a single bad value discards
                // the pair.
                if (lowPower > 0 && highPower > 0)
                {
                    minimumCarrierPower = lowPower;
                    maximumCarrierPower = highPower;
                }
                else
                {
                	// Use defaults
                   readPower = false;
                }
            }

            // The reader name must be at least four chars long
            if (serial.length() < 4)
            {
                // A serial shorter than four characters discards everything read from the region
                // command. Power goes back to 1..30 and the region to "??", although the model
                // derived above is kept.
                resetToDefaults();
            }
            else // serial number is well formed
            {
                // Prefixes are matched against the whole upper-cased serial, including any suffix
                // after a '-'.
                String readerName = serial.toUpperCase(Constants.COMMAND_LOCALE);

                // These 3xxx prefixes and the two below share the same treatment: a 1..30 fallback
                // power range and QT mode turned off.
                if (readerName.startsWith("3166") || readerName.startsWith("3066"))
                {
                    if (!readPower)
                    {
                        minimumCarrierPower = 1;
                        maximumCarrierPower = 30;
                    }
                    qtModeSupported = false;
                }
                else if (readerName.startsWith("3138"))
                {
                    if (!readPower)
                    {
                        minimumCarrierPower = 1;
                        maximumCarrierPower = 30;
                    }
                    qtModeSupported = false;
                }
                else if (readerName.startsWith("3128"))
                {
                    if (!readPower)
                    {
                        minimumCarrierPower = 1;
                        maximumCarrierPower = 30;
                    }
                    qtModeSupported = false;
                }
                else if (readerName.startsWith("1128"))
                {
                    if (!readPower)
                    {
                        // For this prefix the minimum depends on firmware: below 4.2.0 it is 10,
                        // otherwise 4. A serial starting "1128-JP" gets a maximum of 27, every
                        // other 1128 serial gets 29.
                        minimumCarrierPower = currentVersion < StringHelper.comparableVersionValue("4.2.0") ? 10 : 4;
                        if (readerName.length() >= 7 && readerName.startsWith("1128-JP"))
                        {
                        	maximumCarrierPower = 27;
                        }
                        else
                        {
                        	maximumCarrierPower = 29;
                        }
                    }

                    // The region is taken as the two characters before the last '-'. For example,
                    // "1128-UK-1" has its last '-' at index 7, giving substring(5, 7) = "UK" and
                    // region "uk". Because the serial starts with four characters that contain no
                    // '-', that index is at least 4, so index - 2 is never negative.
                    if (!readRegion && readerName.contains("-"))
                    {
                        int index = readerName.lastIndexOf("-");

                        this.region = readerName.substring( index - 2, index ).toLowerCase(Constants.COMMAND_LOCALE);
                    }
                }
                else if (readerName.startsWith("1153"))
                {
                    if (!readPower)
                    {
                        minimumCarrierPower = 10;
                        maximumCarrierPower = 25;
                    }

                    if (!readRegion && readerName.contains("-"))
                    {
                        int index = readerName.lastIndexOf("-");
                        this.region = readerName.substring( index - 2, index ).toLowerCase(Constants.COMMAND_LOCALE);
                    }

                    // 1153 is the only prefix that turns off fast ID and tag focus, besides QT
                    // mode.
                    fastIdSupported = false;
                    tagFocusSupported = false;
                    qtModeSupported = false;
                }
                else if (readerName.startsWith("1119"))
                {
                    if (!readPower)
                    {
                        minimumCarrierPower = 10;
                        maximumCarrierPower = 29;
                    }

                    if (!readRegion && readerName.contains("-"))
                    {
                        int index = readerName.lastIndexOf("-");
                        this.region = readerName.substring( index - 2, index ).toLowerCase(Constants.COMMAND_LOCALE);
                    }
                }
                else if (readerName.startsWith("1126"))
                {
                	if (!readPower)
                    {
                        minimumCarrierPower = 10;
                        maximumCarrierPower = 29;
                    }

                    if (!readRegion && readerName.contains("-"))
                    {
                        int index = readerName.lastIndexOf("-");
                        this.region = readerName.substring( index - 2, index ).toLowerCase(Constants.COMMAND_LOCALE);
                    }
                 }
                else if (readerName.startsWith("1166"))
                {
                    if (!readPower)
                    {
                        minimumCarrierPower = 2;
                        maximumCarrierPower = 30;
                    }
                }
                else if (readerName.startsWith("2128") || readerName.startsWith("IH21"))
                {
                    if (!readPower)
                    {
                        minimumCarrierPower = 2;
                        maximumCarrierPower = 30;
                    }
                }
                else if (readerName.startsWith("2166"))
                {
                    if (!readPower)
                    {
                        minimumCarrierPower = 2;
                        maximumCarrierPower = 30;
                    }
                }
                else if (readerName.startsWith("2173"))
                {
                	if (!readPower)
                	{
                		// The fallback range for 2173 is 0..0, outside the 1..30 limits used
                		// elsewhere.
                		minimumCarrierPower = 0;
                		maximumCarrierPower = 0;
                	}
                	
                	// This replaces the region even when the region command succeeded.
                	this.region = "**";
                }
                else
                {
                	// An unrecognised prefix throws away the region and power read from the
                	// device. The model derived from the serial is still kept.
                	resetToDefaults();
  
                }
            }
        }
    }

    /**
     * The region command read from the device
     */
    private ShowRegionCommand regionCommand = null;

    /**
     * Resets all the device properties to their default values
     */
	private void resetToDefaults()
	{
		// Used both for DEVICE_DEFAULTS and to reset a device-built instance. Adding a field here
		// therefore changes the baseline for every prefix branch that does not set it.
		minimumCarrierPower = DeviceProperties.MINIMUM_ANTENNA_OUTPUT_POWER_LIMIT;
        maximumCarrierPower = DeviceProperties.MAXIMUM_ANTENNA_OUTPUT_POWER_LIMIT;
        fastIdSupported = true;
        tagFocusSupported = true;
        qtModeSupported = true;
        region = "??";	// Set to a default to avoid multiple checks of this value through-out  the code
	}
}
