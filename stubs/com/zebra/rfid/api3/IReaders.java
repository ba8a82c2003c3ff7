// Stand-in for the reader library's device list of the host: no USB here, so it records the
// detach notices it is given.
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.List;

class IReaders {
    private static final IReaders instance = new IReaders();
    final List<String> detachedDevices = new ArrayList<>();

    static IReaders getInstance() {
        return instance;
    }

    synchronized void USBDeviceDetached(String deviceName) {
        detachedDevices.add(deviceName);
    }
}
