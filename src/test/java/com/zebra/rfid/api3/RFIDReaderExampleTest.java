/*
 * Registers a simulated reader from system properties, drives a real connect and disconnect
 * through RFIDReader while printing state and capabilities, then checks that a wrong password
 * raises the password result code.
 */
package com.zebra.rfid.api3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: registers a simulated reader at -Dreader.host, -Dreader.port with -Dreader.password,
 * connects, prints the state and capabilities, disconnects, and prints the error of a wrong
 * password.
 */
@RunWith(RobolectricTestRunner.class)
public class RFIDReaderExampleTest {
    @Test
    public void connectDisconnectAndWrongPassword() throws Exception {
        String host = System.getProperty("reader.host", "localhost");
        // With no properties set, it falls back to localhost:5084 and a placeholder password.
        int port = Integer.parseInt(System.getProperty("reader.port", "5084"));
        String password = System.getProperty("reader.password", "change-me");
        API3Wrapper.reset();
        // The device must be registered before the reader connects, because connecting to an
        // unknown host fails with RFID_COMM_OPEN_ERROR.
        API3Wrapper.SimulatedReader device = API3Wrapper.addReader(host, port);
        device.password = password;
        device.regions.addAll(Arrays.asList("EU", "US"));
        device.utcClockSupported = true;
        System.out.println("Simulated reader at " + host + ":" + port);

        RFIDReader reader = new RFIDReader(host, port, 0);
        reader.setPassword(password);
        reader.connect();
        System.out.println("State: " + reader.Events.getRfidConnectionState());
        System.out.println("Capabilities: regions " + reader.ReaderCapabilities.SupportedRegions.m_SupportedRegions
                + ", UTC clock " + reader.ReaderCapabilities.isUTCClockSupported());
        reader.disconnect();
        System.out.println("Disconnected, connected: " + reader.isConnected());

        RFIDReader wrong = new RFIDReader(host, port, 0);
        // Appending a character makes the password differ from the device's.
        wrong.setPassword(password + "x");
        OperationFailureException e = assertThrows(OperationFailureException.class, wrong::connect);
        System.out.println("Wrong password: " + e.getMessage());
        assertEquals(RFIDResults.RFID_CONNECTION_PASSWORD_ERROR, e.getResults());
        // A password error leaves the reader connected, as RFIDReaderTest asserts, so it is
        // disconnected here.
        wrong.disconnect();
    }
}
