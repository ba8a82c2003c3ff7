/*
 * Describes a line-based reader connection: connect, follow its status, write lines and observe
 * batches of received lines.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import com.uk.tsl.utils.Observable;

import java.util.ArrayList;

/**
 * A connection to a reader that carries lines of ASCII text
 */
public interface IAsciiTransport {

    /**
     * Starts connecting, from DISCONNECTED only
     * @return true if an attempt was started
     */
    boolean connect();

    /**
     * Observe the returned status to follow state changes instead of polling.
     */
    ConnectionStatus connectionStatus();

    void disconnect();

    String getDisplayInfoLine();

    String getDisplayName();

    /**
     * @return the transport's address, e.g. a MAC address or a USB serial number
     */
    String id();

    /**
     * @return notifies each batch of received lines, without their line terminators
     */
    Observable<ArrayList<String>> linesReceivedEvent();

    /**
     * Sends the text as given; ignored unless CONNECTED
     */
    void writeLine(String text);

    TransportType type();
}
