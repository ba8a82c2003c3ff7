package com.uk.tsl.rfid.asciiprotocol.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.uk.tsl.utils.Observable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A Bluetooth implementation of the ASCII transport. 
 * <p><i>Note:</i> You should not worry about maintaining or accessing instances of this class.</p>
 * The class is composed of two inner threads that handle connection and communication with the reader.
 */
class BluetoothAsciiTransport implements IAsciiTransportEngineering
{
	/**
	 * Starts as DISCONNECTED, which connect() requires. Worker threads change it too, so observers
	 * can be notified from any thread.
	 */
	private ConnectionStatus connectionState;
	private Observable linesReceived;
	
	private ConnectThread connectThread = null;
	private ReadThread readThread = null;
	
	private Context context = null;
	private BluetoothAdapter adapter = null;
	private BluetoothDevice device = null;

	/**
	 * Checked by the read thread after every received line. It is true by default, so keep-alive
	 * newlines are sent unless switched off.
	 */
	private boolean kickBtEnabled = true;

	/** 
	 * Escape character: the character received after it is added to the line as is, even a line feed.
	 * Not used if zero.
	 **/
	private char escapeChar = '\033';

	/**
	 * Starts connecting to the device on a separate thread.
	 * @return true if a connection attempt was started
	 */
	@Override
	public synchronized boolean connect()
	{
		// Only a DISCONNECTED transport may start connecting. CONNECTING, CONNECTED and LOST all
		// return false and change nothing.
		if (connectionStatus().value() != ConnectionState.DISCONNECTED)
			return false;

		// Refuse while a connect thread is still running
		if (connectThread != null)
		{
			Log.e("BtAsciiTransport", String.format("Non-null: Thread = %s ", connectThread));
			return false;
		}
		
		// CONNECTING is set before the thread starts. ConnectThread.run only hands its socket on
		// while the status is still CONNECTING, so a disconnect during the attempt discards the
		// connection.
		connectionStatus().setValue(ConnectionState.CONNECTING);
		
		// Connect using an insecure RFCOMM socket
		connectThread = new ConnectThread(device, false);
		connectThread.start();
		
		return true;
	}
	
	/** 
	 * Create and initialise the transport bound to the specified Bluetooth device and adapter. 
	 * <p><i>Note:</i> You should not instantiate instance of this class directly.</p>
	 * @param adapter the required Bluetooth adapter
	 * @param device the specified Bluetooth device
	 * @param context the context to use		
	 */
	public BluetoothAsciiTransport(BluetoothAdapter adapter, BluetoothDevice device, Context context)
	{
		connectionState = new ConnectionStatus();
		linesReceived = new Observable<ArrayList<String>>();
		connectionStatus().setValue(ConnectionState.DISCONNECTED);
		
		this.adapter = adapter;
		this.device = device;
		this.context = context;
	}
	
	/**
	 * Returns the current connection status as a {@link ConnectionStatus} object.
	 */
	@Override
	public ConnectionStatus connectionStatus()
	{
		return connectionState;
	}

	@Override
	public void disconnect()
	{
		closeThreads();
	}

	@Override
	public String getDisplayInfoLine()
	{
		return "MAC: " + id();
	}

	@Override
	public String getDisplayName() 
	{
		return (device != null) ? device.getName() : "Unknown BT Device";
	}

	@Override
	public String id()
	{
		return (device != null) ? device.getAddress() : "";
	}
	
	/**
	 * Return whether a keep-alive newline is sent after received lines when nothing has been written recently
	*/ 
	@Override
	public boolean isKickBTEnabled()
	{
		return kickBtEnabled;
	}

	@Override
	public Observable linesReceivedEvent()
	{
		return linesReceived;
	}

	/**
	 * Switch on/off sending a keep-alive newline to keep the Bluetooth connection alive
	 * @param value boolean value to enable Kick BT
	*/
	@Override
	public void setKickBTEnabled(boolean value)
	{
		kickBtEnabled = value;
	}

	@Override
	public TransportType type()
	{
		return TransportType.BLUETOOTH;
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
			ReadThread rt;
			// Only the field read is locked. A blocking socket write therefore never holds the
			// transport monitor that connect, closeThreads and onConnected need.
			synchronized (this) 
			{
				rt = readThread;
			}

			// A disconnect since the CONNECTED check has cleared readThread, so the text is
			// dropped as when not connected.
			if (rt == null)
			{
				return;
			}

			// ReadThread.write is synchronized, so caller writes and keep-alives from the read
			// loop never interleave their bytes. The text is sent as given, with no newline added.
			rt.write(text.getBytes());
		}
		catch (Exception ex)
		{
			Log.e("BtAsciiTransport", "Exception during writeLine", ex);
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
		// Always reached, so disconnect() leaves the transport DISCONNECTED even when no thread
		// was running, and connect() may be called again.
		connectionStatus().setValue(ConnectionState.DISCONNECTED);
	}

	private static final byte[] NEWLINE_BYTES = "\n".getBytes();
	/**
	 * Updated by every successful write. It starts at zero, so the first keep-alive check after
	 * connecting always sends.
	 */
	private long lastWriteTime;

	// Serial Port Profile service UUID
	private static final UUID SECURE_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	private static final UUID INSECURE_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	
	/**
	 * This thread runs while attempting to make an outgoing connection with a
	 * device. It runs straight through; the connection either succeeds or
	 * fails.
	 */
	private class ConnectThread extends Thread
	{
		private BluetoothSocket socket;
		private final BluetoothDevice device;
		private String connectionType;
		/** Set by cancel(), so that a disconnect during the attempt also stops the fallback */
		private boolean cancelled = false;


		public ConnectThread(BluetoothDevice device, boolean secure)
		{
			this.device = device;

			connectionType = secure ? "Secure" : "Insecure";

			// Get a BluetoothSocket for a connection with the
			// given BluetoothDevice
			BluetoothSocket tmp = null;

			try
			{
				if (secure)
				{
					tmp = device.createRfcommSocketToServiceRecord(SECURE_UUID);
				}
				else
				{
					tmp = device.createInsecureRfcommSocketToServiceRecord(
							INSECURE_UUID);
				}
			}
			catch (Exception e)
			{
				Log.e("BtAsciiTransport",
					  "Socket Type: " + connectionType + " create() failed", e);
			}

			socket = tmp;
		}

		public void cancel()
		{
			// Closing the socket from another thread makes the blocking connect in run() throw,
			// which ends the attempt. The lock matches the close in run()'s failure path.
			synchronized (this)
			{
				try
				{
					cancelled = true;
					// socket is null when creation failed in the constructor; the resulting
					// exception is caught and logged here.
					socket.close();
				}
				catch (Exception e)
				{
					Log.e("BtAsciiTransport", "close() of connect " + connectionType + " socket failed", e);
				}
			}
		}

		@Override
		public void run()
		{
			setName("ConnectThread" + connectionType);

			// Always cancel discovery because it will slow down a
			// connection
			adapter.cancelDiscovery();

			// No socket could be created, so the attempt ends as LOST and never reaches
			// onConnected.
			if (socket == null)
			{
				connectionStatus().setValue(ConnectionState.LOST);
				return;
			}

			// Make a connection to the BluetoothSocket
			try
			{
				// This is a blocking call and will only return on a
				// successful connection or an exception
				socket.connect();
			}
			catch (IOException e)
			{
				Log.e("BtAsciiTransport", e.toString());

				// Fall back to a socket on RFCOMM channel 1
				try
				{
					// createRfcommSocket(int) is reached by reflection because it is not public
					// API. It opens fixed channel 1 instead of looking the service UUID up.
					Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});

					// Under the lock of cancel(), so that a cancelled attempt opens no fallback
					// socket and a later cancel() closes the fallback one
					synchronized (this)
					{
						if (cancelled)
						{
							throw new IOException("Connection cancelled");
						}
						socket = (BluetoothSocket) m.invoke(device, 1);
					}

					socket.connect();
				}
				catch (Exception e2)
				{
					try
					{
						synchronized (this)
						{
							socket.close();
						}
					}
					catch (IOException e3)
					{
						Log.e("BtAsciiTransport", "unable to close() " + connectionType + " socket during connection failure", e3);
					}

					// DISCONNECTED here makes the CONNECTING check below skip onConnected, so a
					// failed socket never reaches a read thread.
					connectionStatus().setValue(ConnectionState.DISCONNECTED);
				}
			}

			// Reset the ConnectThread because we're done. The check and onConnected hold the lock
			// of closeThreads, so a disconnect cannot fall between them.
			synchronized (BluetoothAsciiTransport.this)
			{
				connectThread = null;

				if (connectionStatus().value() == ConnectionState.CONNECTING)
				{
					onConnected(socket, device, connectionType);
				}
			}
		}
	}

	/**
	 * This thread runs during a connection with a remote device. It handles all
	 * incoming and outgoing transmissions.
	 */
	private class ReadThread extends Thread
	{
		private final BluetoothSocket socket;
		private final InputStream inputStream;
		private final OutputStream outputStream;

		/**
		 * Construct the read thread with an opened connected socket.
		 * Get the input and output streams from the socket for reading and monitoring 
		 * the connection.
		 * @param socket the connected socket for the connection
		 * @param type the string describing the type of connection
		 */
		public ReadThread(BluetoothSocket socket, String type)
		{
			this.socket = socket;

			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the BluetoothSocket input and output streams
			try
			{
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			}
			catch (IOException e)
			{
				Log.e("BtAsciiTransport", "temp sockets not created", e);
			}

			inputStream = tmpIn;
			outputStream = tmpOut;
		}

		// Sends a newline as a keep alive when nothing has been written for 4.5 seconds
		private void sendKeepAlive()
		{
	
			// Example: last write at 10000 ms and a line arrives at 14600 ms. Since 4600 > 4500, a
			// newline is sent and the timer restarts; at 14400 nothing would be sent.
			if (System.currentTimeMillis() - lastWriteTime > 4500) // 4.5 seconds
			{
				write(NEWLINE_BYTES);
			}
		}

		/**
		 * Writes to the connected OutStream.
		 * 
		 * @param buffer
		 *            The bytes to write
		 */
		public synchronized void write(byte[] buffer)
		{
			try
			{
				outputStream.write(buffer);
				lastWriteTime = System.currentTimeMillis();
			}
			catch (IOException e)
			{
				Log.e("BtAsciiTransport", "Exception during write", e);
				// On failure this thread closes its own socket, which also ends the blocking read
				// in run().
				connectionStatus().setValue(ConnectionState.DISCONNECTED);
				cancel();
				readThread = null;
			}
		}
		
		/**
		 * Volatile because cancel() sets it from other threads while run() loops on it.
		 */
		private volatile boolean cancelled = false;

		@Override
		public void run()
		{
			cancelled = false;

			InputStreamReader r = new InputStreamReader(inputStream);

			BufferedReader br = new BufferedReader(r);
			
			while (!cancelled)
			{
				StringBuilder line = new StringBuilder();

				ArrayList<String> lines = new ArrayList<String>();

				int prevChar = -1;

				try
				{
					// Read from the InputStream
					for (; ; )
					{
						// Blocks until a character arrives. It returns -1 once the stream ends.
						int nextChar = br.read();

						if (nextChar != -1)
						{
							// The character after the escape character is taken literally
							if (escapeChar > 0 && prevChar == escapeChar)
							{
								line.append((char) nextChar);

								prevChar = -1;

								continue;
							}

							if (nextChar == '\n')
							{
								// A single '\r' is dropped, and only when it came directly before
								// the '\n'. "AB\r\n" and "AB\n" both give "AB"; an escaped '\r'
								// resets prevChar and is kept.
								String s = prevChar == '\r' ? line.substring(0, line.length() - 1) : line.substring(0, line.length());

								lines.add(s);

								// Observer exceptions are caught so that one failing observer
								// cannot end the read loop.
								try
								{
									// Notify observers of the received line
									linesReceived.setChanged();
									// Each notification carries a one-line list that is cleared
									// once notifyObservers returns, so observers must copy it to
									// keep it.
									linesReceived.notifyObservers(lines);
								}
								catch (Exception e)
								{
									Log.e("BtAsciiTransport", "Unhandled Exception:\n" + e.getMessage());
								}

								line = new StringBuilder();
								lines.clear();
								prevChar = -1;

								if (isKickBTEnabled())
								{
									this.sendKeepAlive();
								}
							}
							else
							{
								line.append((char) nextChar);

								prevChar = nextChar;
							}
						}
						else if (!cancelled)
						{
							Log.d("BtAsciiTransport", "Connection appears to be lost");
							connectionStatus().setValue(ConnectionState.DISCONNECTED);
							cancel();
							readThread = null;
							break;
						}
						else
						{
							// Socket has been closed so don't attempt any reads
							break;
						}
						
					}
				}
				catch (Exception e)
				{
					// cancel() closed the socket under the read on purpose, and the disconnect
					// has set the state
					if (cancelled)
					{
						break;
					}
					Log.d("BtAsciiTransport", "Lost", e);
					connectionStatus().setValue(ConnectionState.LOST);
					Log.d("BtAsciiTransport", "Disconnected", e);
					connectionStatus().setValue(ConnectionState.DISCONNECTED);
					break;
				}
			}
			try
			{
				r.close();
				br.close();
			}
			catch (IOException e)
			{
				// Do Nothing
			}
		}

		/**
		 * Cancel any current thread.
		 */
		public void cancel()
		{
			synchronized (this)
			{
				try
				{
					// Set before closing so that the read woken by the close sees a deliberate
					// stop.
					cancelled = true;
					socket.close();
				}
				catch (Exception e)
				{
					Log.e("BtAsciiTransport", "close() of connect socket failed", e);
				}
			}
		}
	}

	/**
	 * Called from ConnectThread.run after a successful connect. CONNECTED is set last, so
	 * writeLine, which checks for CONNECTED, finds the new readThread already running.
	 */
	public synchronized void onConnected(BluetoothSocket socket, BluetoothDevice device,
							String connectionType) 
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

		// Start the read thread to read data from remote device
		readThread = new ReadThread(socket, connectionType);
		readThread.start();

		connectionStatus().setValue(ConnectionState.CONNECTED);
	}
}
