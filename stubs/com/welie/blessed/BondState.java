// Stand-in for the BLE central library (com.welie.blessed), which no registry here serves: a small working
// replacement over android.bluetooth LE with only the members this project calls.
package com.welie.blessed;

import android.bluetooth.BluetoothDevice;

public enum BondState
{
	NONE, BONDING, BONDED;

	static BondState fromValue(int state)
	{
		switch (state)
		{
			case BluetoothDevice.BOND_BONDED: return BONDED;
			case BluetoothDevice.BOND_BONDING: return BONDING;
			default: return NONE;
		}
	}
}
