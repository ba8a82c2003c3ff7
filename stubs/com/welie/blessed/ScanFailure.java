// Stand-in for the BLE central library (com.welie.blessed), which no registry here serves: a small working
// replacement over android.bluetooth LE with only the members this project calls.
package com.welie.blessed;

/** The ScanCallback.SCAN_FAILED_* codes, in their order from 1. */
public enum ScanFailure
{
	UNKNOWN, ALREADY_STARTED, APPLICATION_REGISTRATION_FAILED, INTERNAL_ERROR, FEATURE_UNSUPPORTED,
	OUT_OF_HARDWARE_RESOURCES, SCANNING_TOO_FREQUENTLY;

	static ScanFailure fromValue(int errorCode)
	{
		return errorCode >= 1 && errorCode < values().length ? values()[errorCode] : UNKNOWN;
	}
}
