/*
 * Connects to a USB serial device by serial number through the FTDI D2xx library, configures the
 * line and turns the received bytes into text lines for observers of linesReceived. connect() sets
 * CONNECTING and starts a connect thread that opens the device in up to three attempts and
 * configures it, then calls onOpened(), which starts a read thread and sets CONNECTED. The read
 * thread polls the receive queue, splits the data into lines and carries any incomplete tail over
 * to the next read. Both threads, writeLine() and setBaudRate() share ftdiDevice and lock on that
 * object around device I/O. closeThreads() cancels both threads and returns the state to
 * DISCONNECTED, which lets connect() run again.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import android.content.Context;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.ArrayList;

class FtdiAsciiTransport extends AbstractAsciiTransport
implements IConfigurableAsciiTransport
{
	private D2xxManager ftdiManager = null;
	/**
	 * Open device handle, null while not connected; the connect thread sets it, and either
	 * thread's cancel() clears it.
	 */
	private FT_Device ftdiDevice = null;

	private FtdiConnectThread connectThread = null;
	private FtdiReadThread readThread = null;

	/**
	 * Create and initialise a transport for a device with the specified identifier.
	 * <p><i>Note:</i> You should not instantiate instance of this class directly.</p>
	 * @param id the serial number of the device
	 * @param settings the TransportSettings configuration of the reader
	 * @param context the context to use
	 */
	public FtdiAsciiTransport(String id, TransportSettings settings, Context context)
	{
		super(id, settings, context);
	}

	@Override
	public synchronized boolean connect()
	{
		// Only a DISCONNECTED transport may start. CONNECTING is set before the manager is
		// created, so a manager failure puts the state back to DISCONNECTED.
		if (connectionStatus().value() != ConnectionState.DISCONNECTED)
		{
			return false;
		}

		connectionStatus().setValue(ConnectionState.CONNECTING);
		try
		{
			ftdiManager = FtdiManagerFactory.getManager(context);
		}
		catch (D2xxManager.D2xxException ex)
		{
			Log.e("UsbFtdiAscTransport", String.format("Unable to create FTDI manager!!: " + ex.getMessage()));
			connectionStatus().setValue(ConnectionState.DISCONNECTED);
			return false;
		}

		// Refuse while a connect thread or device is still present
		if (connectThread != null || ftdiDevice != null)
		{
			Log.e("UsbFtdiAscTransport", String.format("Non-null: Thread = %s ftDev = %s", connectThread, ftdiDevice));
			return false;
		}

		// The FtdiConnectThread constructor clears ftdiDevice on the calling thread, before the
		// new thread starts.
		connectThread = new FtdiConnectThread();
		connectThread.start();

		return true;
	}

	@Override
	public void disconnect()
	{
		closeThreads();
	}


	@Override
	public boolean setBaudRate(int baud)
	{
		// Returns false when there is no device or it is closed, otherwise the library's result.
		if (ftdiDevice == null)
		{
			return false;
		}

		synchronized (ftdiDevice)
		{
			if (ftdiDevice.isOpen())
			{
				return ftdiDevice.setBaudRate(baud);
			}
		}
		return false;
	}

	@Override
	public void writeLine(String text)
	{
		if (connectionStatus().value() != ConnectionState.CONNECTED)
		{
			return;
		}

		try
		{
			// Locking on the device serialises writes with the read thread's queue checks and
			// reads and with setBaudRate().
			synchronized (ftdiDevice)
			{
				byte[] tx = text.getBytes();

				ftdiDevice.write(tx, tx.length);
			}
		}
		catch (Exception ex)
		{
			Log.e("UsbFtdiAscTransport", "Exception during writeLine", ex);
			connectionStatus().setValue(ConnectionState.LOST);
			readThread.cancel();
			readThread = null;
		}
	}

	/** 
	 * Stop any threads and set the connection state to DISCONNECTED.
	 */
	synchronized void closeThreads() 
	{
		// Cancel any thread attempting to make a connection
		if(connectThread != null)
		{
			connectThread.cancel();
			connectThread = null;
		}

		// Cancel any thread currently running a connection
		if(readThread != null)
		{
			readThread.cancel();
			readThread = null;
		}

		connectionStatus().setValue(ConnectionState.DISCONNECTED);
	}

	/**
	 * Called from the connect thread after configuration; it holds the same transport lock as
	 * closeThreads(), so a disconnect cannot interleave with starting the read thread.
	 */
	public synchronized void onOpened()
	{
		// Cancel any connect thread
		if(connectThread != null)
		{
			connectThread.cancel();
			connectThread = null;
		}

		// Cancel any running read thread
		if(readThread != null)
		{
			readThread.cancel();
			readThread = null;
		}

		// Start the read thread to read data from the device
		readThread = new FtdiReadThread();
		readThread.start();

		connectionStatus().setValue(ConnectionState.CONNECTED);
	}

	private class FtdiConnectThread extends Thread
	{
		public FtdiConnectThread()
		{
			Log.w("UsbFtdiAscTransport", "Clearing ftDev: " + ftdiDevice);
			ftdiDevice = null;
		}

		/**
		 * Only drops the shared device reference; it does not close the device.
		 */
		public synchronized void cancel()
		{
			Log.d("UsbFtdiAscTransport", "connect thread cancel() BEGAN");
			ftdiDevice = null;
		}

		@Override
		public void run()
		{
			// Ask for the number of USB devices
			int nDevices = ftdiManager.createDeviceInfoList(context);

			// With no devices, closeThreads() clears connectThread and resets the state to
			// DISCONNECTED, so connect() can be retried.
			if (nDevices == 0)
			{
				closeThreads();

				Log.e("UsbFtdiAscTransport", "No devices found when connecting transport: " + id());

				return;
			}

			// Attempt as many times as we need to 
			int j = 3;

			// A null open result waits 100 ms before the next try, and an exception retries at
			// once. For example, two nulls then a success open the device on the third attempt,
			// about 200 ms in.
			while (j > 0 && ftdiDevice == null)
			{
				try
				{
					ftdiDevice = ftdiManager.openBySerialNumber(context, id());

					if (ftdiDevice == null)
					{
						Log.d("UsbFtdiAscTransport", "waiting for FTDI device: " + j);
						Thread.sleep(100);

						j--;
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					j--;
				}
			}

			if (ftdiDevice == null)
			{
				Log.e("UsbFtdiAscTransport", "Unable to get device for transport: " + id() + " (ftDev == null)");

				closeThreads();
			}
			else
			{
				try
				{
					if (ftdiDevice.isOpen())
					{
						// 115200 baud, 8 data bits, 1 stop bit, no parity and RTS/CTS flow control
						// are all applied before the read thread starts.
						ftdiDevice.setLatencyTimer((byte) 0x02);
						ftdiDevice.setBitMode((byte) 0, D2xxManager.FT_BITMODE_RESET);
						ftdiDevice.setBaudRate(115200);
						ftdiDevice.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1, D2xxManager.FT_PARITY_NONE);
						ftdiDevice.setFlowControl(D2xxManager.FT_FLOW_RTS_CTS, (byte) 0x0B, (byte) 0x0D);

						synchronized (this)
						{
							// connectThread is cleared first because onOpened() cancels any
							// non-null connect thread, and that cancel() would set ftdiDevice to
							// null. The lock taken here is on the thread object, not the
							// transport.
							connectThread = null;
						}

						onOpened();
					}
					else
					{
						closeThreads();
						
						Log.e("UsbFtdiAscTransport", "Unable to open device transport: " + id());					
					}
				}
				catch (Exception ex)
				{
					closeThreads();
					Log.e("UsbFtdiAscTransport", "Exception during configuration of device transport: " + id() + "\n");
					ex.printStackTrace();
				}
			}
		}
	}

	private class FtdiReadThread extends Thread
	{
		private volatile boolean cancelled = false;

		private byte[] iobuffer;
		private String tmpProtString;

		/**
		 * Construct the read thread
		 */
		FtdiReadThread()
		{
			this.setPriority(MIN_PRIORITY);

			// 65536 >> 2 = 16384 bytes, the most taken in one read.
			iobuffer = new byte[65536 >> 2];
			tmpProtString = "";
		}

		/**
		 * Cancel any current thread.
		 */
		public synchronized void cancel()
		{
			Log.d("UsbFtdiAscTransport", "Read thread cancel() BEGAN");

			cancelled = true;

			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			if (ftdiDevice != null)
			{
				// Closing under the device lock waits for any write or read in progress. Setting
				// the reference to null makes run() leave its loop at the null check.
				synchronized (ftdiDevice)
				{
					if (ftdiDevice.isOpen())
					{
						ftdiDevice.close();
					}

					Log.d("UsbFtdiAscTransport", "ftDev going away");
					ftdiDevice = null;
				}
			}
		}

		@Override
		public void run()
		{
			int lastQRX = -1;
			int rxEqual = 0;

			long EventIn = System.currentTimeMillis();

			while (!cancelled)
			{
				try
				{
					// Polls about every 63 ms instead of blocking in read.
					Thread.sleep(63);
				}
				catch (InterruptedException e)
				{
				}

				try
				{
					if (ftdiDevice == null)
					{
						break;
					}

					synchronized (ftdiDevice)
					{
						if (ftdiDevice == null || !ftdiDevice.isOpen())
						{
							break;
						}

						int RX = ftdiDevice.getQueueStatus();

						if (lastQRX == RX)
						{
							rxEqual++;
						}
						else
						{
							rxEqual = 0;
						}

						if ((rxEqual > 5 && RX > 0) || 	// RX not moving and data there
								RX > 0)   				// Some data
						{
							// Caps the read at the buffer size. For example, with 20000 bytes
							// queued, 16384 are read now and the rest on the next pass.
							RX = RX > iobuffer.length ? iobuffer.length : RX;

							long preRead = System.currentTimeMillis();
							int lenIn = ftdiDevice.read(iobuffer, RX);

							long readT = System.currentTimeMillis() - preRead;

							if (lenIn > 0)
							{
								try
								{
									String in = new String(iobuffer, 0, lenIn, "UTF-8");

									// Prepend any incomplete line left from the previous read
									in = tmpProtString.concat(in);

									// Finds the last line end. For example, a tail "" plus
									// "OK\r\nCS" gives the last LF at 3 with CR at 2, so
									// newlineIdx is 2 and newLineVal is 2. That yields the line
									// "OK" and keeps "CS" as the tail.
									int newlineIdx = in.lastIndexOf("\r");
									int newLineVal = 1;

									int fuckYouAppleAndYourCarriageReturnLineFeedIndex = in.lastIndexOf("\n");
									if (fuckYouAppleAndYourCarriageReturnLineFeedIndex >= 0) // There was a newline found
									{
										if (fuckYouAppleAndYourCarriageReturnLineFeedIndex > 0 && in.charAt(fuckYouAppleAndYourCarriageReturnLineFeedIndex - 1) == '\r') //Not at 0, and previous character is CR
										{
											newLineVal = 2;
											newlineIdx = fuckYouAppleAndYourCarriageReturnLineFeedIndex - 1;
										}
										else
										{
											newLineVal = 1;
											newlineIdx = fuckYouAppleAndYourCarriageReturnLineFeedIndex;
										}
									}
									else if (newlineIdx < 0) //no newline, no cr
									{
										// With no CR or LF at all, the whole text becomes the tail
										// and no observers are notified.
										newLineVal = 0;
									}

									if (newLineVal > 0) // There was a line
									{
										// Splits the complete part on CRLF, CR or LF; String.split
										// drops trailing empty strings.
										String tok[] = in.substring(0, newlineIdx).split("(\\r\\n|\\r|\\n)");
										in = in.substring(newlineIdx + newLineVal);

										ArrayList<String> lines = new ArrayList<String>();
										
										for (String tmp : tok)
										{
											lines.add(tmp);
										}
										
										try
										{
											// Notify observers of the received lines
											linesReceived.setChanged();
											linesReceived.notifyObservers(lines);
										}
										catch (Exception e)
										{
											Log.e("UsbFtdiAscTransport", "Unhandled Exception:\n" + e.getMessage());
										}
									}

									// The remainder after the last line end is prepended to the
									// next read.
									tmpProtString = new String(in);
								}
								catch (Exception e)
								{
									Log.e("UsbFtdiAscTransport", e.toString());
								}

								lastQRX = 0;
								rxEqual = 0;
							}
						}
						else
						{
							lastQRX = RX;
						}
					}
				}
				catch (Exception e)
				{
					Log.e("UsbFtdiAscTransport", e.toString());
					break;
				}
			}

			// If the loop ended without cancel() (device gone or an exception), the device is
			// closed and readThread is cleared here. Either way, the state ends as DISCONNECTED.
			if (!cancelled)
			{
				Log.e("UsbFtdiAscTransport", "Connection lost");
				cancel();
				connectionStatus().setValue(ConnectionState.DISCONNECTED);
				readThread = null;
			}
			else
			{
				connectionStatus().setValue(ConnectionState.DISCONNECTED);
			}
		}
	}
}
