// Stand-in for the BLE central library (com.welie.blessed), which no registry here serves: a small working
// replacement over android.bluetooth LE with only the members this project calls.
package com.welie.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

/** Peripheral events, delivered on the central manager's handler. */
public abstract class BluetoothPeripheralCallback
{
	public void onServicesDiscovered(BluetoothPeripheral peripheral) {}

	public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {}

	public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {}

	public void onPhyUpdate(BluetoothPeripheral peripheral, PhyType txPhy, PhyType rxPhy, GattStatus status) {}

	public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, GattStatus status) {}

	public void onMtuChanged(BluetoothPeripheral peripheral, int mtu, GattStatus status) {}

	public void onBondLost(BluetoothPeripheral peripheral) {}

	public void onBondingFailed(BluetoothPeripheral peripheral) {}

	public void onBondingStarted(BluetoothPeripheral peripheral) {}

	public void onBondingSucceeded(BluetoothPeripheral peripheral) {}
}
