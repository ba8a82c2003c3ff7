// Stand-in for the reader library's transport layer (USB, serial, Bluetooth): no device here, so
// it records what it is told.
package com.zebra.rfid.api3;

public class API3TransportWrapper {
    static String transport;
    static boolean secureConnection;
    static int modeSwitches;
    static int disconnects;
    static boolean usbHandlersRunning = true;

    public static synchronized void AssignMethods(String transportName) {
        transport = transportName;
    }

    static synchronized void Disconnect() {
        disconnects++;
    }

    static synchronized void SecureConnection(boolean isSecureConnection) {
        secureConnection = isSecureConnection;
    }

    /** Action 14 stops the USB handlers (firmware update start), 15 restarts them (end). */
    static synchronized void performReaderAction(int action) {
        if (action == 14) {
            usbHandlersRunning = false;
        } else if (action == 15) {
            usbHandlersRunning = true;
        }
    }

    static synchronized void switchMode() {
        modeSwitches++;
    }

    static synchronized void reset() {
        transport = null;
        secureConnection = false;
        modeSwitches = 0;
        disconnects = 0;
        usbHandlersRunning = true;
    }
}
