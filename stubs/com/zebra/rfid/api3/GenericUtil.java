// Stand-in for the reader library's query of the host device it runs on: no such device here, so
// isCharmanderDevice() is false unless a run sets charmanderDevice.
package com.zebra.rfid.api3;

class GenericUtil {
    static volatile boolean charmanderDevice;

    static boolean isCharmanderDevice() {
        return charmanderDevice;
    }
}
