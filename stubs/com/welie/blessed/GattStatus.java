// Stand-in for the BLE central library (com.welie.blessed), which no registry here serves: a small working
// replacement over android.bluetooth LE with only the members this project calls.
package com.welie.blessed;

import android.bluetooth.BluetoothGatt;

/** The outcome of a GATT operation: SUCCESS, or FAILURE with the stack's status code. */
public enum GattStatus
{
	SUCCESS, FAILURE;

	static GattStatus fromValue(int status)
	{
		// Every status other than GATT_SUCCESS becomes FAILURE here and the code itself is not
		// kept, whereas the library's GattStatus has a constant for each GATT status code.
		return status == BluetoothGatt.GATT_SUCCESS ? SUCCESS : FAILURE;
	}
}
