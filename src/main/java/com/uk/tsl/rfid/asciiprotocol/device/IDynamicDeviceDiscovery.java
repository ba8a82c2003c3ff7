/*
 * Starts and stops a search for devices, each call returning a boolean.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

public interface IDynamicDeviceDiscovery {
    boolean startDiscovery();
    boolean stopDiscovery();
}
