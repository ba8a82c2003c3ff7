// Stand-in for the BLE central library (com.welie.blessed), which no registry here serves: a small working
// replacement over android.bluetooth LE with only the members this project calls.
package com.welie.blessed;

import java.nio.charset.StandardCharsets;

/** Reads values from the bytes of a characteristic. */
public class BluetoothBytesParser
{
	private final byte[] value;

	public BluetoothBytesParser(byte[] value)
	{
		this.value = value;
	}

	/** @return the bytes as UTF-8 text, ending at the first zero byte */
	public String getStringValue()
	{
		int length = 0;
		while (length < value.length && value[length] != 0)
			length++;
		return new String(value, 0, length, StandardCharsets.UTF_8);
	}
}
