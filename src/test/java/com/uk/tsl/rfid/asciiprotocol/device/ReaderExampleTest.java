/*
 * Runs the library end to end and prints what it sees instead of asserting it. A StandInReader
 * loaded from a text file of replies answers for a shadowed Bluetooth device that is bonded and
 * offers the SPP service UUID. ReaderManager lists that device, an AsciiCommander connects it and
 * reads its properties, a battery command runs, and the reader is disconnected. Apart from the
 * connect call, nothing is checked.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.DeviceProperties;
import com.uk.tsl.rfid.asciiprotocol.commands.BatteryStatusCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Collections;

import standin.StandInReader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Example: finds a paired stand-in reader, connects it through ReaderManager and AsciiCommander and
 * runs a few commands. The reader's replies come from the file named by -Dexample.input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInReader.RfcommDevice.class, StandInReader.UsbConnection.class})
public class ReaderExampleTest
{
	@Test
	public void run() throws Exception
	{
		// The path comes from the example.input system property and otherwise defaults to a path
		// relative to the working directory.
		String input = System.getProperty("example.input", "examples/reader-replies.txt");
		StandInReader.fromFile(Paths.get(input));
		System.out.println("Stand-in reader replies from " + input);

		// A reader paired over Bluetooth
		Application app = RuntimeEnvironment.getApplication();
		// BLUETOOTH_CONNECT is granted so that the bonded device and its details can be read.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("RFID reader");
		shadowOf(device).setUuids(new ParcelUuid[] {ParcelUuid.fromString("00001101-0000-1000-8000-00805f9b34fb")});
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		// This device is the only bonded one, so it is the single reader in the list.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));

		// The manager is made for this run's application
		Field instance = ReaderManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ReaderManager.create(app);
		ReaderManager manager = ReaderManager.sharedInstance();
		// Fills the reader list from the bonded devices set above.
		manager.initialiseList();
		for (Reader reader : manager.getReaderList().list())
		{
			System.out.println("Found: " + reader.getDisplayName() + " (" + reader.getDisplayInfoLine() + ")");
		}

		Reader reader = manager.getReaderList().list().get(0);
		AsciiCommander commander = new AsciiCommander(app, new Handler(Looper.getMainLooper()));
		// The synchronous responder is added before the reader is set, so it is in place when
		// connecting starts sending commands.
		commander.addSynchronousResponder();
		commander.setReader(reader);
		assertTrue(reader.connect());
		// Device properties arrive after the link is up; this polls every 10 ms up to 500 times,
		// about 5 s.
		for (int i = 0; i < 500 && reader.getDeviceProperties() == null; i++)
		{
			Thread.sleep(10);
		}
		DeviceProperties properties = reader.getDeviceProperties();
		System.out.println("Connected: " + reader.getDisplayTransportLine());
		System.out.println("Serial number: " + reader.getSerialNumber());
		System.out.println("Firmware: " + properties.getInformationCommand().getFirmwareVersion());
		System.out.println("Region: " + properties.getRegion() + ", power " + properties.getMinimumCarrierPower() + " to " + properties.getMaximumCarrierPower());
		System.out.println("Link profile: " + properties.getLinkProfile());

		BatteryStatusCommand battery = BatteryStatusCommand.synchronousCommand();
		commander.executeCommand(battery);
		// Prints the level with a percent sign on success, otherwise the error code.
		System.out.println("Battery: " + (battery.isSuccessful() ? battery.getBatteryLevel() + "%" : "error " + battery.getErrorCode()));

		reader.disconnect();
		// Prints true once the reader reports that it is no longer connected.
		System.out.println("Disconnected: " + !reader.isConnected());
	}
}
