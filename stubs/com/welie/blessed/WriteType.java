// Stand-in for the BLE central library (com.welie.blessed), which no registry here serves: a small working
// replacement over android.bluetooth LE with only the members this project calls.
package com.welie.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

public enum WriteType
{
	/**
	 * Only WITH_RESPONSE is defined here; the library's WriteType also has WITHOUT_RESPONSE and
	 * SIGNED.
	 */
	WITH_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

	final int value;

	WriteType(int value)
	{
		this.value = value;
	}
}
