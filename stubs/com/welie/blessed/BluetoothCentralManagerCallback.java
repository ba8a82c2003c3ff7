// Stand-in for the BLE central library (com.welie.blessed), which no registry here serves: a small working
// replacement over android.bluetooth LE with only the members this project calls.
package com.welie.blessed;

import android.bluetooth.le.ScanResult;

/** Central manager events, delivered on the central manager's handler. */
public abstract class BluetoothCentralManagerCallback
{
	public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {}

	public void onConnectedPeripheral(BluetoothPeripheral peripheral) {}

	public void onConnectionFailed(BluetoothPeripheral peripheral, HciStatus status) {}

	public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, HciStatus status) {}

	public void onBluetoothAdapterStateChanged(int state) {}

	public void onScanFailed(ScanFailure scanFailure) {}
}
