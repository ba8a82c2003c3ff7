package com.uk.tsl.rfid.asciiprotocol.device;

/**
 * A transport to a USB-attached reader
 */
public interface UsbAsciiTransport extends IAsciiTransport {
}
