/*
 * Extends a transport with a switch for the keep-alive newline sent after received lines.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

/**
 * A transport with engineering settings
 */
public interface IAsciiTransportEngineering extends IAsciiTransport {

    /**
     * @return true when a keep-alive newline is sent after received lines
     */
    boolean isKickBTEnabled();

    void setKickBTEnabled(boolean value);
}
