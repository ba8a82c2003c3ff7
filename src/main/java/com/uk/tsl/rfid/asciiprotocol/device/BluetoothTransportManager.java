package com.uk.tsl.rfid.asciiprotocol.device;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

class BluetoothTransportManager
{
	
	/**
	 * Keeps the list in step with pairing changes: a classic device that becomes bonded is added,
	 * and one that loses its bond is removed. Unlike enumerateTransports(), no SPP UUID check is made here.
	 */
	private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			synchronized (this)
			{
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
				if (device != null)
				{
					// When the bond state (of the target device) changes
					if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
					{
						// From Android 12 reading a device's type and bond state needs the
						// BLUETOOTH_CONNECT runtime permission. Without it the event is ignored.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
						{
							if (ActivityCompat.checkSelfPermission(BluetoothTransportManager.this.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
							{
								Log.w("TSLBtTransportManager", String.format("No permission to use Bluetooth (Bond State Changed)"));
								return;
							}
						}
						
						// BOND_BONDING is ignored, so a device is added only once pairing
						// completes.
						if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC)
						{
							int bondState = device.getBondState();
							
							if (bondState == BluetoothDevice.BOND_BONDED)
							{
								addBondedDevice(context, device);
							}
							else if (bondState == BluetoothDevice.BOND_NONE)
							{
								removeBondedDevice(context, device);
							}
						}
					}
				}
			}
		}
	};
	
	private String hidUuid = "00001124-0000-1000-8000-00805f9b34fb";
	private static String sppUuidString = "00001101-0000-1000-8000-00805f9b34fb";
	
	private static final Predicate sppUuidFilter = new Predicate()
	{
		public boolean hasSppUuid(ParcelUuid pUuid)
		{
			// UUID.toString() gives lowercase hex, so the comparison relies on the constant being
			// lowercase too.
			return pUuid.getUuid().toString().equals(sppUuidString);
		}
		
		@Override
		public boolean test(Object obj)
		{
			return hasSppUuid((ParcelUuid) obj);
		}
	};
	
	/**
	 * A private list of the Bluetooth devices that are found by this transport manager
	 */
	private ObservableList devices = new ObservableList<BluetoothAsciiTransport>();
	private BluetoothAdapter adapter = null;
	private Context context;
	
	
	/**
	 * Linear search by MAC address; returns null when no transport matches.
	 */
	private BluetoothAsciiTransport findDevice(String macId)
	{
		for (BluetoothAsciiTransport transport : (ArrayList<BluetoothAsciiTransport>) devices.list())
		{
			if (transport.id() != null)
			{
				if (transport.id().equals(macId))
				{
					return transport;
				}
			}
		}
		return null;
	}
	
	private void addBondedDevice(Context context, BluetoothDevice device)
	{
		synchronized (this)
		{
			BluetoothAsciiTransport transport = findDevice(device.getAddress());
			
			// Repeated bond events for the same address add nothing.
			if (transport == null)
			{	// No such device already in the list
				transport = new BluetoothAsciiTransport(adapter, device, context);
				
				devices.add(transport);
				devices.addedEvent().notifyObservers(transport);
			}
		}
	}
	
	public BluetoothTransportManager(Context context)
	{
		this.context = context;
		
		devices = new ObservableList<BluetoothAsciiTransport>(); 
		
		BluetoothManager btMgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (btMgr == null)
		{
			adapter = null;
		}
		else
		{
			adapter = btMgr.getAdapter();
		}
		
		if (adapter == null)
		{
			Log.w("TSLBtTransportManager", "Bluetooth is not available on this device");
		}
		else
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.setPriority(500);
			
			context.getApplicationContext().registerReceiver(bondStateReceiver, filter);
		}
	}
	
	public ObservableList getTransports() 
	{
		return devices;
	}
	
	private void removeBondedDevice(Context context, BluetoothDevice device)
	{
		BluetoothAsciiTransport transport = findDevice(device.getAddress());
		
		if (transport != null)
		{	// Found a device already in the list
			devices.remove(transport);
			devices.removedEvent().notifyObservers(transport);
		}
	}
	
	public void clearTransports(boolean notify)
	{
		devices.clearList(notify);
	}
	
	/**
	 * Reconciles the list with the currently bonded devices that offer SPP. Unpaired entries are
	 * removed and new ones added, so repeated calls never duplicate a device.
	 */
	public void enumerateTransports() 
	{
		// enumerate Bluetooth devices
		if (adapter != null)
		{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
			{
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
				{
					Log.w("TSLBtTransportManager", String.format("No permission to use Bluetooth (enumerateTransports)"));
					return;
				}
			}
			
			// Create a new list for the "devices" list found in the operation below
			List<BluetoothDevice> newDevices = new ArrayList<>();
			// Create a list to record the set of currently paired devices with appropriate UUIDs
			List<String> devicesIds = new ArrayList<>();

			for (BluetoothDevice btDevice : adapter.getBondedDevices())
			{
				// getUuids() returns cached UUIDs and is null when none are cached. Such devices
				// are skipped and, if already listed, removed below.
				ParcelUuid[] uuids = btDevice.getUuids();
				
				if (uuids != null)
				{
					for (ParcelUuid uuid : uuids)
					{
						Log.d("TSLBtTransportManager", String.format(uuid.toString()));
					}
					
					if (Arrays.stream(uuids).anyMatch(sppUuidFilter))
					{
						String macId = btDevice.getAddress();
						devicesIds.add(macId);

						BluetoothAsciiTransport existingDevice = findDevice(macId);
						
						if (existingDevice == null)
						{
							// We will need to add a device based on this found one
							newDevices.add(btDevice);
						}
					}
				}
			}
			
			// Create a set of devices to remove from the list of devices found by this manager (those that are no longer paired)
			List<BluetoothAsciiTransport> devicesToRemove = new ArrayList<BluetoothAsciiTransport>();
			
			for (BluetoothAsciiTransport device : (List<BluetoothAsciiTransport>) devices.list())
			{
				if (!devicesIds.contains(device.id()))
				{
					devicesToRemove.add(device);
				}
			}
			
			// And remove them
			for (BluetoothAsciiTransport device : devicesToRemove)
			{
				devices.remove(device);
				devices.removedEvent().notifyObservers(device);
			}
			
			// Added after the removals; addBondedDevice checks the address again under the lock.
			for (BluetoothDevice btDevice : newDevices)
			{
				addBondedDevice(context, btDevice);
			}
		}
	}
	
	public void onPause()
	{
		
	}
	
	public void onResume()
	{
		
	}
	
	public void stop()
	{
		
	}
}
