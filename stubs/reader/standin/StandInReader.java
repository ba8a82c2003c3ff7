// Stand-in for a reader device at the far end of a classic Bluetooth, BLE or USB link, for runs under
// Robolectric (no real radio or USB). It is reached through Robolectric's shadows: the RFCOMM socket's
// streams, the GATT callback and the USB connection's bulk transfers.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.uk.tsl.rfid.asciiprotocol.device.BluetoothLowEnergyAsciiTransport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * A reader that joins what it receives into lines, ignores blank lines (keep-alives) and answers each
 * command line with "CS: line", the reply lines set for the command's identifier (its first word),
 * "OK:" or the "ER: nnn" set for it, and a blank line. Tests using a link list its shadows in
 * {@code @Config(shadows = ...)}: {@link RfcommDevice} for classic Bluetooth, {@link UsbConnection}
 * for USB.
 */
public class StandInReader
{
	/** The reader that new Bluetooth sockets and USB connections reach */
	private static volatile StandInReader current;

	private final Map<String, List<String>> replies = new HashMap<>();
	private final Map<String, String> errors = new HashMap<>();
	private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
	private final List<OutputStream> bluetoothFeeds = Collections.synchronizedList(new ArrayList<>());
	private final List<BluetoothSocket> bluetoothSockets = Collections.synchronizedList(new ArrayList<>());
	private volatile boolean outOfReach;
	private final Line usbLine = new Line();
	private final BlockingQueue<byte[]> usbPackets = new LinkedBlockingQueue<>();

	public StandInReader()
	{
		current = this;
	}

	/**
	 * Replies read from a file: one reply line a line, after the command identifier it answers, e.g.
	 * ".vr SN: 1128-GB-000123" or ".bl ER: 005"; blank lines and lines starting with '#' are skipped.
	 */
	public static StandInReader fromFile(Path file) throws IOException
	{
		StandInReader reader = new StandInReader();
		for (String line : Files.readAllLines(file))
		{
			String text = line.trim();
			if (text.isEmpty() || text.startsWith("#"))
				continue;
			String[] parts = text.split("\\s+", 2);
			String reply = parts.length > 1 ? parts[1] : "";
			if (reply.startsWith("ER:"))
				reader.error(parts[0], reply.substring(3).trim());
			else
				reader.reply(parts[0], reply);
		}
		return reader;
	}

	public synchronized StandInReader reply(String identifier, String... lines)
	{
		replies.computeIfAbsent(identifier, k -> new ArrayList<>()).addAll(Arrays.asList(lines));
		return this;
	}

	public synchronized StandInReader error(String identifier, String code)
	{
		errors.put(identifier, code);
		return this;
	}

	/** The command lines answered so far */
	public List<String> commands()
	{
		return new ArrayList<>(commands);
	}

	synchronized String answer(String command)
	{
		if (command.trim().isEmpty())
			return "";
		commands.add(command);
		String identifier = command.trim().split("[\\s-]")[0];
		StringBuilder text = new StringBuilder("CS: ").append(command).append("\r\n");
		for (String line : replies.getOrDefault(identifier, Collections.emptyList()))
			text.append(line).append("\r\n");
		String error = errors.get(identifier);
		text.append(error == null ? "OK:" : "ER: " + error).append("\r\n\r\n");
		return text.toString();
	}

	/** Joins received bytes into lines across reads and answers the complete ones */
	class Line
	{
		private final StringBuilder partial = new StringBuilder();

		synchronized byte[] take(byte[] data, int length)
		{
			StringBuilder answers = new StringBuilder();
			partial.append(new String(data, 0, length, StandardCharsets.UTF_8));
			for (int end = partial.indexOf("\n"); end >= 0; end = partial.indexOf("\n"))
			{
				String line = partial.substring(0, end);
				partial.delete(0, end + 1);
				answers.append(answer(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line));
			}
			return answers.toString().getBytes(StandardCharsets.UTF_8);
		}
	}

	// --- Classic Bluetooth: the RFCOMM socket's piped streams -------------------------------------

	/**
	 * Serves one socket from one long-lived thread: java.io pipes break once the thread writing them
	 * has ended, so replies are written here, and what the app writes is polled, as its writes do
	 * not wake a waiting reader. The link ends when the socket closes after connecting, and the pipe
	 * is left open, so that a read blocked on the closed socket fails, as it does on a device.
	 */
	void serve(BluetoothSocket socket)
	{
		ShadowBluetoothSocket shadow = shadowOf(socket);
		if (outOfReach)
			shadow.blockConnect();
		bluetoothSockets.add(socket);
		InputStream in = shadow.getOutputStreamSink();
		OutputStream out = shadow.getInputStreamFeeder();
		bluetoothFeeds.add(out);
		Line line = new Line();
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[256];
			boolean connected = false;
			try
			{
				while (bluetoothFeeds.contains(out) && (!connected || socket.isConnected()))
				{
					connected |= socket.isConnected();
					int length = in.read(buffer, 0, Math.min(in.available(), buffer.length));
					if (length == 0)
					{
						Thread.sleep(5);
						continue;
					}
					out.write(line.take(buffer, length));
					out.flush();
				}
				bluetoothFeeds.remove(out);
			}
			catch (IOException | InterruptedException e)
			{
				// The link was dropped
			}
		}, "StandInReader RFCOMM");
		thread.setDaemon(true);
		thread.start();
	}

	/** Ends every Bluetooth link from the reader's side, as when it is switched off */
	public void dropBluetoothLinks() throws IOException
	{
		for (OutputStream out : new ArrayList<>(bluetoothFeeds))
		{
			bluetoothFeeds.remove(out);
			out.close();
		}
	}

	/** While set, a Bluetooth connect to the reader waits until the app closes the socket */
	public void setOutOfReach(boolean value)
	{
		outOfReach = value;
	}

	/** Whether a Bluetooth socket to the reader is connected (or waiting in connect) */
	public boolean hasBluetoothLink()
	{
		synchronized (bluetoothSockets)
		{
			return bluetoothSockets.stream().anyMatch(BluetoothSocket::isConnected);
		}
	}

	/** Hands each RFCOMM socket the app creates, by service record or by channel, to the current stand-in reader */
	@Implements(BluetoothDevice.class)
	public static class RfcommDevice extends ShadowBluetoothDevice
	{
		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid)
		{
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			current.serve(socket);
			return socket;
		}

		@Implementation
		protected BluetoothSocket createRfcommSocket(int channel)
		{
			return createInsecureRfcommSocketToServiceRecord(null);
		}
	}

	// --- BLE: the reader's data service behind the GATT callback ----------------------------------

	/** Makes the device advertise the reader service to scans */
	public static void advertise(BluetoothAdapter adapter, BluetoothDevice device, String name)
	{
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		UUID service = BluetoothLowEnergyAsciiTransport.TSL_ASCII2_PROTOCOL_SERVICE;
		ByteBuffer record = ByteBuffer.allocate(20 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
		record.put((byte) 17).put((byte) 0x07).putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
		record.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0));
	}

	/**
	 * Serves GATT connections to the device: the data characteristic takes command bytes and the
	 * answers come back as notifications of at most 20 bytes.
	 */
	public void serveGatt(BluetoothDevice device)
	{
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			BluetoothGattService service = new BluetoothGattService(BluetoothLowEnergyAsciiTransport.TSL_ASCII2_PROTOCOL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(BluetoothLowEnergyAsciiTransport.TSL_ASCII_DATA_CHARACTERISTIC,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
			data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(data);
			ShadowBluetoothGatt shadow = shadowOf(gatt);
			shadow.addDiscoverableService(service);
			shadow.allowCharacteristicNotification(data);
			shadow.setGattCallback(new Relay(shadow.getGattCallback(), new Line()));
			gatt.connect();
		});
	}

	/** Passes the GATT events on to the app and answers what it writes */
	private static class Relay extends BluetoothGattCallback
	{
		/**
		 * Only the five events overridden below reach this app callback; any other GATT event
		 * falls to BluetoothGattCallback's empty default method, so the app never sees it.
		 */
		private final BluetoothGattCallback app;
		private final Line line;

		Relay(BluetoothGattCallback app, Line line)
		{
			this.app = app;
			this.line = line;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			app.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
		{
			app.onMtuChanged(gatt, mtu, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			app.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			byte[] value = characteristic.getValue();
			byte[] answer = line.take(value, value.length);
			app.onCharacteristicWrite(gatt, characteristic, status);
			for (int start = 0; start < answer.length; start += 20)
			{
				app.onCharacteristicChanged(gatt, characteristic, Arrays.copyOfRange(answer, start, Math.min(answer.length, start + 20)));
			}
		}
	}

	// --- USB: an FTDI device and its bulk transfers -----------------------------------------------

	/** An FTDI USB-serial device with the given serial number */
	public static UsbDevice usbDevice(String serial)
	{
		UsbInterface usbInterface = new UsbInterface(0, 0, "USB serial", 0xFF, 0xFF, 0xFF);
		usbInterface.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 50);
		configuration.setInterfaces(new UsbInterface[] {usbInterface});
		return new UsbDevice.Builder("/dev/bus/usb/" + serial, 0x0403, 0x6001, 0, 0, 0, "FTDI", "USB serial", "6.00",
				new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub()
				{
					@Override
					public String getSerial(String packageName)
					{
						return serial;
					}
				});
	}

	/** Bulk OUT carries commands; bulk IN gives the answers in 64-byte packets, each led by two status bytes */
	@Implements(UsbDeviceConnection.class)
	public static class UsbConnection extends ShadowUsbDeviceConnection
	{
		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
		{
			StandInReader reader = current;
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
			{
				// Bulk OUT answers at once and always returns length, ignoring timeout and the
				// endpoint's address, whereas Android's bulkTransfer returns the number of bytes
				// actually moved or a negative value on failure.
				byte[] answer = reader.usbLine.take(buffer, length);
				for (int start = 0; start < answer.length; start += 62)
				{
					int count = Math.min(62, answer.length - start);
					byte[] packet = new byte[count + 2];
					packet[0] = 0x01;
					packet[1] = 0x60;
					System.arraycopy(answer, start, packet, 2, count);
					reader.usbPackets.add(packet);
				}
				return length;
			}
			try
			{
				byte[] packet = reader.usbPackets.poll(timeout, TimeUnit.MILLISECONDS);
				if (packet == null)
					packet = new byte[] {0x01, 0x60};
				// length is not consulted here: the whole queued packet, up to 64 bytes, is copied
				// into buffer, whereas Android's bulkTransfer moves at most length bytes.
				System.arraycopy(packet, 0, buffer, 0, packet.length);
				return packet.length;
			}
			catch (InterruptedException e)
			{
				return -1;
			}
		}
	}
}
