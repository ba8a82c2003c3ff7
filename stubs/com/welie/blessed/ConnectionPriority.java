// Stand-in for the BLE central library (com.welie.blessed), which no registry here serves: a small working
// replacement over android.bluetooth LE with only the members this project calls.
package com.welie.blessed;

import android.bluetooth.BluetoothGatt;

public enum ConnectionPriority
{
	/**
	 * Only HIGH is defined here; the library's ConnectionPriority also has BALANCED and LOW_POWER.
	 */
	HIGH(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

	final int value;

	ConnectionPriority(int value)
	{
		this.value = value;
	}
}
