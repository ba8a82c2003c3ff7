// Stand-in for the FTDI D2xx device (com.ftdi.j2xx), which no registry here serves: a small working
// replacement over UsbDeviceConnection with only the members this project calls.
package com.ftdi.j2xx;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * An open FTDI device. Settings are FTDI vendor control requests; a background thread reads bulk IN
 * packets, drops the two modem-status bytes at the head of each and keeps the data until read().
 */
public class FT_Device
{
	private static final int REQUEST_OUT = 0x40;
	private static final int SIO_RESET = 0, SIO_SET_FLOW_CTRL = 2, SIO_SET_BAUD_RATE = 3, SIO_SET_DATA = 4,
			SIO_SET_LATENCY_TIMER = 9, SIO_SET_BITMODE = 11;
	private static final int TIMEOUT = 100;
	// Sub-divisor codes for eighths of the baud divisor
	private static final int[] FRACTION_CODES = {0, 3, 2, 4, 1, 5, 6, 7};

	private final UsbManager usbManager;
	private final UsbDevice device;
	private final UsbDeviceConnection connection;
	private final UsbInterface usbInterface;
	private UsbEndpoint in;
	private UsbEndpoint out;

	private final byte[] received = new byte[65536];
	private int receivedCount = 0;
	private volatile boolean open = true;

	FT_Device(UsbManager usbManager, UsbDevice device, UsbDeviceConnection connection, UsbInterface usbInterface)
	{
		this.usbManager = usbManager;
		this.device = device;
		this.connection = connection;
		this.usbInterface = usbInterface;
		for (int i = 0; i < usbInterface.getEndpointCount(); i++)
		{
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
			{
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
					in = endpoint;
				else
					out = endpoint;
			}
		}
		control(SIO_RESET, 0, 0);

		Thread reader = new Thread(this::readPackets, "FT_Device " + device.getDeviceName());
		reader.setDaemon(true);
		reader.start();
	}

	private void readPackets()
	{
		byte[] packet = new byte[in.getMaxPacketSize()];
		while (open)
		{
			int length = connection.bulkTransfer(in, packet, packet.length, TIMEOUT);
			if (length > 2)
			{
				synchronized (this)
				{
					int count = Math.min(length - 2, received.length - receivedCount);
					System.arraycopy(packet, 2, received, receivedCount, count);
					receivedCount += count;
				}
			}
			else if (length < 0 && open && !usbManager.getDeviceList().containsKey(device.getDeviceName()))
			{
				// The device has been unplugged
				close();
			}
		}
	}

	private boolean control(int request, int value, int index)
	{
		return connection.controlTransfer(REQUEST_OUT, request, value, index, null, 0, TIMEOUT) >= 0;
	}

	public boolean isOpen()
	{
		return open;
	}

	public synchronized void close()
	{
		if (open)
		{
			open = false;
			connection.releaseInterface(usbInterface);
			connection.close();
		}
	}

	public boolean setBaudRate(int baud)
	{
		// The divisor of the 3 MHz base clock, in eighths
		int eighths = (3000000 * 8 + baud / 2) / baud;
		int code = FRACTION_CODES[eighths & 7];
		return control(SIO_SET_BAUD_RATE, (eighths >> 3) | ((code & 3) << 14), code >> 2);
	}

	public boolean setLatencyTimer(byte latency)
	{
		return control(SIO_SET_LATENCY_TIMER, latency & 0xFF, 0);
	}

	public boolean setBitMode(byte mask, byte mode)
	{
		return control(SIO_SET_BITMODE, ((mode & 0xFF) << 8) | (mask & 0xFF), 0);
	}

	public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity)
	{
		return control(SIO_SET_DATA, dataBits | (parity << 8) | (stopBits << 11), 0);
	}

	public boolean setFlowControl(short flowControl, byte xon, byte xoff)
	{
		return control(SIO_SET_FLOW_CTRL, (xon & 0xFF) | ((xoff & 0xFF) << 8), flowControl);
	}

	/**
	 * @return the number of bytes written, or a negative value on failure
	 */
	public int write(byte[] data, int length)
	{
		return connection.bulkTransfer(out, data, length, TIMEOUT);
	}

	/**
	 * @return the number of received bytes waiting to be read
	 */
	public synchronized int getQueueStatus()
	{
		return receivedCount;
	}

	/**
	 * Take up to length waiting bytes.
	 * @return the number of bytes taken
	 */
	public synchronized int read(byte[] buffer, int length)
	{
		// This returns at once with whatever is queued, which may be zero bytes; the FTDI
		// library's read(byte[], int) instead waits up to its read timeout for length bytes to
		// arrive.
		int count = Math.min(length, receivedCount);
		System.arraycopy(received, 0, buffer, 0, count);
		System.arraycopy(received, count, received, 0, receivedCount - count);
		receivedCount -= count;
		return count;
	}
}
