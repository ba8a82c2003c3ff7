/*
 * Exercises ReaderManager and its transports under Robolectric, with StandInReader shadows
 * answering over classic Bluetooth, BLE and FTDI USB. Setup grants the Bluetooth permission, turns
 * the adapter on, gives the StandInReader replies for .vr, .rg and .bl, replaces the manager's
 * single instance and hooks the reader list's added, updated and removed events into events.
 * Helpers pair or attach devices, send the system broadcasts the manager listens for, and poll
 * with await while running the main looper. The first group of tests covers listing, discovery,
 * connecting, identity merging and pausing; the second covers line joining, lost links, failed USB
 * connects, a missing USB service and disconnect timing.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.commands.BatteryStatusCommand;
import com.uk.tsl.utils.Observable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowContextImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import standin.StandInReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInReader.RfcommDevice.class, StandInReader.UsbConnection.class})
public class ReaderManagerTest
{
	// The serial number the reader reports for .vr; the BLE device name and the merging test both
	// build on it.
	static final String SERIAL = "1128-GB-000123";
	static final String BT_MAC = "00:11:22:33:44:55";
	static final String BLE_MAC = "00:11:22:33:44:66";
	static final String USB_SERIAL = "FT000123";
	static final ParcelUuid SPP = ParcelUuid.fromString("00001101-0000-1000-8000-00805f9b34fb");

	private Application app;
	private BluetoothAdapter adapter;
	private StandInReader standIn;
	private ReaderManager manager;
	// Synchronised, since other threads can add to it while await polls it.
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		// The .rg reply also answers the .rg-p the commander sends on connecting, which is where
		// the region gb comes from.
		standIn = new StandInReader().reply(".vr", "SN: " + SERIAL, "FW: 4.2.1").reply(".rg", "RG: gb").reply(".bl", "BP: 78%");

		// One ReaderManager a test: its single instance would otherwise outlive this test's application.
		// Initialising the list loads this test's (empty) persisted identities.
		Field instance = ReaderManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ReaderManager.create(app);
		manager = ReaderManager.sharedInstance();
		manager.initialiseList();
		ObservableReaderList list = manager.getReaderList();
		// Each event names its reader by the transports it was added with
		Map<Object, String> names = Collections.synchronizedMap(new IdentityHashMap<>());
		list.readerAddedEvent().addObserver((o, r) -> {
			names.put(r, ((Reader) r).getDisplayInfoLine());
			events.add("added " + names.get(r));
		});
		list.readerUpdatedEvent().addObserver((o, r) -> events.add("updated " + names.get(r) + " now " + ((Reader) r).getDisplayInfoLine()));
		list.readerRemovedEvent().addObserver((o, r) -> events.add("removed " + names.get(r)));
	}

	// --- Helpers -------------------------------------------------------------------------------

	static void await(BooleanSupplier condition)
	{
		// 2000 tries of 10 ms give the 20 s in the failure message; the main looper is idled
		// before each check so that posted work and broadcasts run.
		for (int i = 0; i < 2000; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				// An interrupt stops the waiting and falls through to fail.
				break;
			}
		}
		fail("condition not met in 20 s");
	}

	private BluetoothDevice pairClassic(String mac, ParcelUuid... uuids)
	{
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName("RFID reader");
		shadowOf(device).setUuids(uuids);
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		return device;
	}

	private BluetoothDevice bleDevice()
	{
		// No type is set on this device; its name, the serial followed by -LE, is what discovery
		// shows as the reader's display name.
		BluetoothDevice device = adapter.getRemoteDevice(BLE_MAC);
		shadowOf(device).setName(SERIAL + "-LE");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		return device;
	}

	/** Turns BLE support on and waits for its central manager, which its own thread creates */
	private void enableBle() throws Exception
	{
		manager.setBleSupportEnabled(true);
		// The BLE transport manager is reached by reflection: mManagerThread is its thread, and
		// that thread's centralManager turns non-null once it has been built.
		Field field = ReaderManager.class.getDeclaredField("bleTransportManager");
		field.setAccessible(true);
		Object thread = ((BluetoothLowEnergyTransportManager) field.get(manager)).mManagerThread;
		Field central = thread.getClass().getDeclaredField("centralManager");
		central.setAccessible(true);
		await(() -> {
			try
			{
				return central.get(thread) != null;
			}
			catch (IllegalAccessException e)
			{
				throw new AssertionError(e);
			}
		});
	}

	private UsbDevice attachUsb()
	{
		UsbDevice device = StandInReader.usbDevice(USB_SERIAL);
		shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
		// The attach broadcast reaches the manager only when the main looper is idled on the next
		// line.
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
		return device;
	}

	private void bondChanged(BluetoothDevice device, int state)
	{
		shadowOf(device).setBondState(state);
		// The bond state is set on the device before the broadcast, so the manager reads the new
		// state when it handles it.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Reader readerWith(TransportType type, String id)
	{
		// The lookup is repeated on each poll, so readers added by other threads are picked up.
		await(() -> manager.readerWithTransport(type, id) != null);
		return manager.readerWithTransport(type, id);
	}

	private Reader discoverBle() throws Exception
	{
		enableBle();
		BluetoothDevice device = bleDevice();
		// The device advertises under its name, and serveGatt lets the StandInReader answer over
		// GATT once it is connected.
		StandInReader.advertise(adapter, device, SERIAL + "-LE");
		standIn.serveGatt(device);
		// true means a scan was started.
		assertTrue(manager.startDiscovery());
		return readerWith(TransportType.BLE, BLE_MAC);
	}

	private AsciiCommander commanderFor(Reader reader)
	{
		AsciiCommander commander = new AsciiCommander(app, new Handler(Looper.getMainLooper()));
		// The synchronous responder is added before the reader is set, so the connect-time reads
		// can complete.
		commander.addSynchronousResponder();
		commander.setReader(reader);
		return commander;
	}

	/** Reads the device properties on connecting, runs a command, then disconnects */
	private void exchange(Reader reader, boolean connect)
	{
		AsciiCommander commander = commanderFor(reader);
		if (connect)
			assertTrue(reader.connect());
		// The serial number is set once the connect-time .vr reply has been read, so it marks the
		// properties as read.
		await(() -> SERIAL.equals(reader.getSerialNumber()));
		assertEquals("gb", reader.getDeviceProperties().getRegion());
		BatteryStatusCommand battery = BatteryStatusCommand.synchronousCommand();
		commander.executeCommand(battery);
		assertEquals(78, battery.getBatteryLevel());

		// The transport is taken before disconnecting because the reader's active transport can be
		// null afterwards, as aLostLinkDisconnectsAndTheReaderCanReconnect shows.
		IAsciiTransport transport = reader.getActiveTransport();
		reader.disconnect();
		await(() -> transport.connectionStatus().value() == ConnectionState.DISCONNECTED && !reader.isConnected());
	}

	// --- Jobs ----------------------------------------------------------------------------------

	@Test
	public void listsPairedAttachedAndBleReadersAndFollowsPairing() throws Exception
	{
		// With auto-connect off, the USB reader is listed but not connected.
		manager.setWillAutoConnectUsbReaders(false);
		enableBle();
		BluetoothDevice classic = pairClassic(BT_MAC, SPP);
		// A bonded device offering only a different service UUID is not listed.
		BluetoothDevice headset = pairClassic("00:11:22:33:44:77", ParcelUuid.fromString("0000110b-0000-1000-8000-00805f9b34fb"));
		// A bonded device whose name is not known yet is passed over
		BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:33:44:88");
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(classic, headset, unnamed, bleDevice())));
		UsbDevice usb = StandInReader.usbDevice(USB_SERIAL);
		shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usb, true);

		manager.initialiseList();

		// Three readers, in the order USB, classic, BLE; the headset and the unnamed device were
		// skipped. Info lines are MAC: or USB: followed by the id.
		assertEquals(Arrays.asList("added USB: " + USB_SERIAL, "added MAC: " + BT_MAC, "added MAC: " + BLE_MAC), events);
		assertEquals(3, manager.getReaderList().list().size());

		events.clear();
		// Losing the bond removes the classic reader, and bonding again adds it back as a new
		// entry.
		bondChanged(classic, BluetoothDevice.BOND_NONE);
		bondChanged(classic, BluetoothDevice.BOND_BONDED);
		// The device leaves the USB manager before the detach broadcast, so the manager finds it
		// gone.
		shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(usb);
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("removed MAC: " + BT_MAC, "added MAC: " + BT_MAC, "removed USB: " + USB_SERIAL), events);
		assertNull(manager.readerWithTransport(TransportType.USB, USB_SERIAL));
	}

	@Test
	public void discoveryFindsReadersAdvertisingTheReaderService() throws Exception
	{
		Reader reader = discoverBle();

		assertEquals(SERIAL + "-LE", reader.getDisplayName());
		// Discovery runs as one active BLE scan, which stopDiscovery ends.
		assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
		assertTrue(manager.stopDiscovery());
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
	}

	@Test
	public void bleSupportNeedsBluetoothAndDiscoversAtOnce()
	{
		// Without Bluetooth, BLE support stays off, and discovery and pausing do nothing
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		manager.setBleSupportEnabled(true);
		assertFalse(manager.isBleSupportEnabled());
		assertFalse(manager.startDiscovery());
		// onPause and onResume must not fail while BLE support is off.
		manager.onPause();
		manager.onResume();

		// With Bluetooth, discovery starts straight after support is turned on
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		// With Bluetooth present, support stays on and startDiscovery starts one scan.
		manager.setBleSupportEnabled(true);
		assertTrue(manager.startDiscovery());
		assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
	}

	@Test
	public void readersConnectOverEachTransportAndRunCommands() throws Exception
	{
		shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(pairClassic(BT_MAC, SPP))));
		manager.initialiseList();
		exchange(readerWith(TransportType.BLUETOOTH, BT_MAC), true);

		exchange(discoverBle(), true);

		// An attached USB reader connects by itself
		attachUsb();
		Reader usbReader = readerWith(TransportType.USB, USB_SERIAL);
		// USB readers connect on attaching when auto-connect is left on, so exchange is called
		// without connecting.
		await(usbReader::isConnected);
		exchange(usbReader, false);

		List<String> sent = standIn.commands();
		// Each exchange sends the same five lines, the four connect-time reads and then .bl; three
		// exchanges over three transports give 15.
		assertEquals(Arrays.asList(".ab", ".vr", ".rg-p", ".lp", ".bl"), sent.subList(0, 5));
		assertEquals(15, sent.size());
	}

	@Test
	public void identitiesPersistMergeAndRestore() throws Exception
	{
		// The USB reader connects and reads its serial number first
		UsbDevice usb = attachUsb();
		Reader usbReader = readerWith(TransportType.USB, USB_SERIAL);
		// A commander is needed for the connect-time reads that set the serial number; the USB
		// reader connected by itself when attached.
		commanderFor(usbReader);
		await(() -> SERIAL.equals(usbReader.getSerialNumber()));

		// The same reader found over BLE is listed apart until it has connected...
		Reader bleReader = discoverBle();
		// Until it connects, the BLE reader's serial is unknown, so it is listed as a second
		// entry.
		assertEquals(2, manager.getReaderList().list().size());
		commanderFor(bleReader);
		assertTrue(bleReader.connect());

		// ...then both transports are merged into the reader whose USB transport is active
		await(() -> manager.getReaderList().list().size() == 1);
		// A lower-case MAC still finds the reader, and the object found is the USB reader, which
		// has taken over the BLE transport.
		assertSame(usbReader, manager.readerWithTransport(TransportType.BLE, BLE_MAC.toLowerCase()));
		assertSame(usbReader, manager.readerWithTransport(TransportType.USB, USB_SERIAL));
		// The USB transport stays active, and BLE is held as a further transport.
		assertEquals(TransportType.USB, usbReader.getActiveTransport().type());

		// Unplugged, it stays listed over BLE
		usbReader.disconnect();
		shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(usb);
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
		shadowOf(Looper.getMainLooper()).idle();
		// With USB gone, the reader is kept because its BLE transport remains.
		assertSame(usbReader, manager.readerWithTransport(TransportType.BLE, BLE_MAC));

		// A new list restores the identity: both transports join one reader known by its serial number
		manager.setWillAutoConnectUsbReaders(false);
		shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(bleDevice())));
		shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usb, true);
		events.clear();
		manager.initialiseList();

		// USB is added first; when the bonded BLE device is found, the persisted identity joins it
		// to the same reader, which is reported as an update whose info line lists both
		// transports.
		assertEquals(Arrays.asList("added USB: " + USB_SERIAL, "updated USB: " + USB_SERIAL + " now MAC: " + BLE_MAC + "\nUSB: " + USB_SERIAL), events);
		Reader restored = manager.readerWithTransport(TransportType.BLE, BLE_MAC);
		// The serial number is known without connecting, restored from the persisted identity.
		assertEquals(SERIAL, restored.getSerialNumber());
		assertSame(restored, manager.readerWithTransport(TransportType.USB, USB_SERIAL));
	}

	@Test
	public void pauseAndResumeTheManagers() throws Exception
	{
		manager.setWillAutoConnectUsbReaders(false);
		enableBle();
		assertTrue(manager.startDiscovery());

		// Pausing stops the BLE scan and stops listening for USB attachment, so the attach below
		// adds no reader.
		manager.onPause();
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
		attachUsb();
		assertNull(manager.readerWithTransport(TransportType.USB, USB_SERIAL));

		// Resuming restarts the scan and picks up the USB device attached during the pause.
		manager.onResume();
		assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
		assertNotNull(manager.readerWithTransport(TransportType.USB, USB_SERIAL));
	}

	// --- Rules the jobs rest on ----------------------------------------------------------------

	@Test
	public void bleLinesAreJoinedAcrossNotifications() throws Exception
	{
		// The answer goes out in 20-byte notifications: "CS: .zz\r\n" and "TX: 123456\r" fill the
		// first, so the line's LF arrives with the next
		standIn.reply(".zz", "TX: 123456", "TY: a line longer than one notification");
		Reader reader = discoverBle();
		IAsciiTransport transport = reader.getTransport(TransportType.BLE);
		List<String> lines = Collections.synchronizedList(new ArrayList<>());
		// Observes the transport directly, so the lines are seen as joined before any commander
		// handles them.
		transport.linesReceivedEvent().addObserver((o, batch) -> lines.addAll((List<String>) batch));
		assertTrue(reader.connect());
		await(reader::isConnected);

		// Written straight to the transport, bypassing any commander.
		transport.writeLine(".zz\n");

		await(() -> lines.size() == 5);
		// The last entry is an empty string, kept as part of the batch.
		assertEquals(Arrays.asList("CS: .zz", "TX: 123456", "TY: a line longer than one notification", "OK:", ""), lines);
	}

	@Test
	public void aLostLinkDisconnectsAndTheReaderCanReconnect() throws Exception
	{
		shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(pairClassic(BT_MAC, SPP))));
		manager.initialiseList();
		Reader reader = readerWith(TransportType.BLUETOOTH, BT_MAC);
		AsciiCommander commander = commanderFor(reader);
		assertTrue(reader.connect());
		await(() -> SERIAL.equals(reader.getSerialNumber()));

		// Every classic link to the StandInReader is dropped at once.
		standIn.dropBluetoothLinks();

		// A lost link clears the active transport, disconnects the commander and leaves the
		// transport DISCONNECTED.
		await(() -> reader.getActiveTransport() == null);
		assertFalse(commander.isConnected());
		assertEquals(ConnectionState.DISCONNECTED, reader.getTransport(TransportType.BLUETOOTH).connectionStatus().value());
		// The same reader and transport connect again after the loss.
		assertTrue(reader.connect());
		await(commander::isConnected);
	}

	@Test
	public void aFailedUsbConnectEndsDisconnectedAndCanBeRetried()
	{
		// Made for the USB serial and not yet connected.
		FtdiAsciiTransport transport = new FtdiAsciiTransport(USB_SERIAL, null, app);
		// Setting the baud rate fails while not connected; the same call succeeds after connecting
		// below.
		assertFalse(transport.setBaudRate(9600));

		// The attempt fails with no FTDI device attached, and so does opening one that reports no serial number
		assertTrue(transport.connect());
		await(() -> transport.connectionStatus().value() == ConnectionState.DISCONNECTED);
		UsbManager usbManager = app.getSystemService(UsbManager.class);
		shadowOf(usbManager).addOrUpdateUsbDevice(StandInReader.usbDevice(null), true);
		FtdiAsciiTransport noSerial = new FtdiAsciiTransport(null, null, app);
		assertTrue(noSerial.connect());
		await(() -> noSerial.connectionStatus().value() == ConnectionState.DISCONNECTED);

		// Once the reader is attached the same transport connects
		shadowOf(usbManager).addOrUpdateUsbDevice(StandInReader.usbDevice(USB_SERIAL), true);
		// The same transport object connects again after a failed attempt.
		assertTrue(transport.connect());
		await(() -> transport.connectionStatus().value() == ConnectionState.CONNECTED);
		assertTrue(transport.setBaudRate(9600));

		// A reader that loses its active USB transport has no active transport
		Reader reader = new Reader();
		reader.addTransport(transport);
		// Adding a connected transport makes it the active one.
		assertSame(transport, reader.getActiveTransport());
		reader.removeTransport(transport);
		assertNull(reader.getActiveTransport());
		transport.disconnect();
	}

	@Test
	public void withoutUsbHostTheManagerStillRunsAndAUsbConnectFails() throws Exception
	{
		((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.USB_SERVICE);
		// A new manager is created after the removal, so it starts without the USB service.
		Field instance = ReaderManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ReaderManager.create(app);
		ReaderManager noUsb = ReaderManager.sharedInstance();

		noUsb.onPause();
		noUsb.onResume();
		noUsb.updateList();
		// Without USB, the manager reports that it did not cause the pause.
		assertFalse(noUsb.didCauseOnPause());

		// Nor can the FTDI manager be created
		Field ftdiManager = FtdiManagerFactory.class.getDeclaredField("manager");
		// FtdiManagerFactory keeps its manager in a static field; clearing it forces a new
		// attempt, which now fails without the USB service.
		ftdiManager.setAccessible(true);
		ftdiManager.set(null, null);
		FtdiAsciiTransport transport = new FtdiAsciiTransport(USB_SERIAL, null, app);
		// Here connect returns false at once, unlike the earlier failed attempt made while the
		// service existed.
		assertFalse(transport.connect());
		assertEquals(ConnectionState.DISCONNECTED, transport.connectionStatus().value());
	}

	@Test
	public void aDisconnectEndsTheBluetoothLinkQuietly() throws Exception
	{
		shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(pairClassic(BT_MAC, SPP))));
		manager.initialiseList();
		BluetoothAsciiTransport transport = (BluetoothAsciiTransport) readerWith(TransportType.BLUETOOTH, BT_MAC).getTransport(TransportType.BLUETOOTH);

		// Disconnected while the reader, out of reach, has not yet taken the link: no other link is tried
		standIn.setOutOfReach(true);
		assertTrue(transport.connect());
		// Waits until a link is held, so that disconnect lands while connecting is still in
		// progress.
		await(standIn::hasBluetoothLink);
		// The connecting thread is read before disconnect, which may clear the field.
		Thread connecting = (Thread) field(transport, "connectThread");
		transport.disconnect();
		connecting.join(5000);
		// Once the connect thread ends, no link is left open.
		assertFalse(standIn.hasBluetoothLink());

		// Connected and answering, then disconnected while a line is being written: the write and
		// the read just end
		standIn.setOutOfReach(false);
		List<ConnectionState> states = Collections.synchronizedList(new ArrayList<>());
		// The observer is added after the first attempt, so only the second attempt's states are
		// recorded.
		transport.connectionStatus().addObserver((o, state) -> states.add((ConnectionState) state));
		List<String> lines = Collections.synchronizedList(new ArrayList<>());
		transport.linesReceivedEvent().addObserver((o, batch) -> lines.addAll((List<String>) batch));
		assertTrue(transport.connect());
		await(() -> transport.connectionStatus().value() == ConnectionState.CONNECTED);
		transport.writeLine(".bl\n");
		// A full round trip first shows that the link answers.
		await(() -> lines.contains("OK:"));
		Thread reading = (Thread) field(transport, "readThread");
		// A FutureTask is used so that get rethrows any exception from writeLine.
		FutureTask<Void> write = new FutureTask<>(() -> transport.writeLine(".bl\n"), null);
		Thread writer = new Thread(write);
		// Holding the transport's monitor keeps the writer BLOCKED, so the disconnect below runs
		// while that write waits to enter.
		synchronized (transport)
		{
			writer.start();
			await(() -> writer.getState() == Thread.State.BLOCKED);
			transport.disconnect();
		}
		// get returns normally, so the blocked write ended without throwing once it ran after the
		// disconnect.
		write.get();
		reading.join(5000);
		assertFalse(reading.isAlive());
		// Exactly one DISCONNECTED follows CONNECTING and CONNECTED; the ended write and read add
		// no further state.
		assertEquals(Arrays.asList(ConnectionState.CONNECTING, ConnectionState.CONNECTED, ConnectionState.DISCONNECTED), states);
	}

	private static Object field(Object owner, String name) throws Exception
	{
		// getDeclaredField searches only the object's own class, not its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
