// Stand-in for the FTDI D2xx manager (com.ftdi.j2xx), which no registry here serves: a small working
// replacement over android.hardware.usb with only the members this project calls.
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Finds FTDI USB-serial devices through UsbManager and opens them by serial number.
 */
public class D2xxManager
{
	public static final byte FT_BITMODE_RESET = 0x00;
	public static final byte FT_DATA_BITS_8 = 8;
	public static final byte FT_STOP_BITS_1 = 0;
	public static final byte FT_PARITY_NONE = 0;
	public static final short FT_FLOW_RTS_CTS = 0x0100;

	static final int FTDI_VENDOR_ID = 0x0403;

	public static class D2xxException extends Exception
	{
		public D2xxException(String message)
		{
			super(message);
		}
	}

	private final UsbManager usbManager;

	public D2xxManager(Context context) throws D2xxException
	{
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (usbManager == null)
		{
			throw new D2xxException("USB host is not available");
		}
	}

	/**
	 * @return the number of attached FTDI devices
	 */
	public int createDeviceInfoList(Context context)
	{
		int count = 0;
		for (UsbDevice device : usbManager.getDeviceList().values())
		{
			if (device.getVendorId() == FTDI_VENDOR_ID)
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Open and claim the FTDI device with the given serial number.
	 * @return the open device, or null when it is absent, not permitted or cannot be claimed
	 */
	public FT_Device openBySerialNumber(Context context, String serial)
	{
		for (UsbDevice device : usbManager.getDeviceList().values())
		{
			if (device.getVendorId() != FTDI_VENDOR_ID || !usbManager.hasPermission(device) || !serial.equals(device.getSerialNumber()))
			{
				continue;
			}
			UsbDeviceConnection connection = usbManager.openDevice(device);
			if (connection == null)
			{
				return null;
			}
			// Only interface 0 is claimed, so on a multi-channel chip such as the FT2232 only the
			// first channel is opened; the FTDI library can open each channel of such a chip.
			UsbInterface usbInterface = device.getInterface(0);
			if (!connection.claimInterface(usbInterface, true))
			{
				connection.close();
				return null;
			}
			return new FT_Device(usbManager, device, connection, usbInterface);
		}
		return null;
	}
}
