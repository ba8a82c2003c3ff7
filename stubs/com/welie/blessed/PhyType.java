// Stand-in for the BLE central library (com.welie.blessed), which no registry here serves: a small working
// replacement over android.bluetooth LE with only the members this project calls.
package com.welie.blessed;

public enum PhyType
{
	UNKNOWN, LE_1M, LE_2M, LE_CODED;

	static PhyType fromValue(int phy)
	{
		return phy >= 1 && phy <= 3 ? values()[phy] : UNKNOWN;
	}
}
