// Stand-in for the BLE central library (com.welie.blessed), which no registry here serves: a small working
// replacement over android.bluetooth LE with only the members this project calls.
package com.welie.blessed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A BLE central: scans for peripherals by service UUID, connects them and reports adapter and bond
 * changes. Every callback runs on the handler given to the constructor.
 */
public class BluetoothCentralManager
{
	private final Context context;
	private final BluetoothCentralManagerCallback callback;
	private final Handler handler;
	private final BluetoothAdapter adapter;
	private final Map<String, BluetoothPeripheral> peripherals = new HashMap<>();

	private final ScanCallback scanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			BluetoothPeripheral peripheral = getPeripheral(result.getDevice().getAddress());
			handler.post(() -> callback.onDiscoveredPeripheral(peripheral, result));
		}

		@Override
		public void onScanFailed(int errorCode)
		{
			handler.post(() -> callback.onScanFailed(ScanFailure.fromValue(errorCode)));
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
			{
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				handler.post(() -> callback.onBluetoothAdapterStateChanged(state));
				return;
			}
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			BluetoothPeripheral peripheral;
			synchronized (peripherals)
			{
				peripheral = device == null ? null : peripherals.get(device.getAddress());
			}
			if (peripheral != null)
			{
				peripheral.bondStateChanged(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE),
						intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE));
			}
		}
	};

	public BluetoothCentralManager(Context context, BluetoothCentralManagerCallback callback, Handler handler)
	{
		this.context = context;
		this.callback = callback;
		this.handler = handler;
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		context.getApplicationContext().registerReceiver(receiver, filter);
	}

	public void scanForPeripheralsWithServices(UUID[] serviceUUIDs)
	{
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		if (scanner == null)
		{
			handler.post(() -> callback.onScanFailed(ScanFailure.INTERNAL_ERROR));
			return;
		}
		// An empty array gives an empty filter list, which Android treats as an unfiltered scan
		// that reports every advertiser; the library rejects an empty array instead of scanning.
		List<ScanFilter> filters = new ArrayList<>();
		for (UUID uuid : serviceUUIDs)
		{
			filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
		}
		scanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
	}

	public void stopScan()
	{
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		if (scanner != null)
		{
			scanner.stopScan(scanCallback);
		}
	}

	/**
	 * @return the one peripheral object for this address
	 */
	public BluetoothPeripheral getPeripheral(String address)
	{
		synchronized (peripherals)
		{
			BluetoothPeripheral peripheral = peripherals.get(address);
			if (peripheral == null)
			{
				peripheral = new BluetoothPeripheral(context, adapter.getRemoteDevice(address), callback, handler);
				peripherals.put(address, peripheral);
			}
			return peripheral;
		}
	}

	public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback)
	{
		peripheral.connect(peripheralCallback);
	}

	/**
	 * Android shows a pairing request as a dialog, not a notification, shortly after a discovery
	 * ran, so a discovery is started and cancelled soon after.
	 */
	public void startPairingPopupHack()
	{
		if (adapter.startDiscovery())
		{
			handler.postDelayed(adapter::cancelDiscovery, 1000);
		}
	}
}
