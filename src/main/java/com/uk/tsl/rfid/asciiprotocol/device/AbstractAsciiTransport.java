/*
 * Gives the USB transports their shared identity, connection status and received-lines event, each
 * created fresh per instance.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import android.content.Context;

import com.uk.tsl.utils.Observable;

import java.util.ArrayList;

/**
 * The common part of the USB transports: identity, connection status and the received-lines event.
 * Subclasses connect, disconnect, write and fire linesReceived.
 */
abstract class AbstractAsciiTransport implements UsbAsciiTransport {

    protected Context context;
    /**
     * Protected so a subclass can notify each batch of received lines to the observers registered
     * through linesReceivedEvent.
     */
    protected Observable<ArrayList<String>> linesReceived = new Observable<>();

    private final String id;
    private final ConnectionStatus connectionStatus = new ConnectionStatus();

    AbstractAsciiTransport(String id, TransportSettings settings, Context context) {
        this.id = id;
        this.context = context;
    }

    @Override
    public ConnectionStatus connectionStatus() {
        return connectionStatus;
    }

    @Override
    public String getDisplayInfoLine() {
        // With id "FT123", the info line reads "USB: FT123".
        return "USB: " + id();
    }

    @Override
    public String getDisplayName() {
        return id();
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public Observable<ArrayList<String>> linesReceivedEvent() {
        return linesReceived;
    }

    @Override
    public TransportType type() {
        return TransportType.USB;
    }
}
