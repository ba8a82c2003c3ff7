// Stand-in for the BLE central library (com.welie.blessed), which no registry here serves: a small working
// replacement over android.bluetooth LE with only the members this project calls.
package com.welie.blessed;

/** The status of a connection change: SUCCESS, or ERROR for any other HCI code. */
public enum HciStatus
{
	SUCCESS, ERROR;

	static HciStatus fromValue(int status)
	{
		// Any non-zero code becomes ERROR here and the code is not kept, whereas the library's
		// HciStatus has a constant for each HCI status code.
		return status == 0 ? SUCCESS : ERROR;
	}
}
