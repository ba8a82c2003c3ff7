/*
 * Checks the lock payload that _getLockBitsPayload builds for every pair of lock field and lock
 * type, rendered as a 5-digit hex string.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

import static org.junit.Assert.assertEquals;

import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_Rfid.ePTS_LockBank;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_Rfid.ePTS_LockType;

import org.junit.Test;

public class PTS_DevicePeripheral_RfidTest {

    /** The 5-digit Gen2 lock payloads that lockTag sends, per field (rows) and lock type (columns). */
    @Test
    public void lockPayloadSetsTheFieldsMaskAndActionBits() {
        // In each row the two-bit mask sits ten bits above the two-bit action, and the type's
        // ordinal goes into the action bits. For example, row 1 with type 2 gives mask 0x30000
        // plus 2 << 6 = 0x80, which is 30080.
        String[][] expected = {
                {"c0000", "c0100", "c0200", "c0300"},
                {"30000", "30040", "30080", "300c0"},
                {"0c000", "0c010", "0c020", "0c030"},
                {"03000", "03004", "03008", "0300c"},
                {"00c00", "00c01", "00c02", "00c03"}};
        PTS_DevicePeripheral_Rfid rfid = new PTS_DevicePeripheral_Rfid();
        for (ePTS_LockBank bank : ePTS_LockBank.values()) {
            for (ePTS_LockType type : ePTS_LockType.values()) {
                // padLeftZeros widens the hex text to 5 digits, so 0xc00 becomes 00c00.
                String payload = rfid.padLeftZeros(Integer.toString(rfid._getLockBitsPayload(bank, type), 16), 5);
                // The bank and type in the message name the pair that failed.
                assertEquals(bank + " " + type, expected[bank.ordinal()][type.ordinal()], payload);
            }
        }
    }
}
