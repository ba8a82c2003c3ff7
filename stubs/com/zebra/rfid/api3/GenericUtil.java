// Stand-in for the reader library's host-device query: the simulated handset is of the USB-attached
// reader kind only when a run sets charmanderDevice.
package com.zebra.rfid.api3;

class GenericUtil {
    static volatile boolean charmanderDevice;

    static boolean isCharmanderDevice() {
        return charmanderDevice;
    }
}
