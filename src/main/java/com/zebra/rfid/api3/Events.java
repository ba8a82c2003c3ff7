/*
 * Keeps a reader's connection state plus the handle, host name and clock flag that other reader
 * components fill in. The state field is volatile, so a change written on one thread is seen by
 * readers on other threads. init must run with non-null parameters before
 * setRfidReConnectionStateEvents can return true. dispose drops every reference and resets the
 * other fields to 0 and false.
 */
package com.zebra.rfid.api3;

/**
 * Events of a reader. Holds the connection state, which starts at CONNECTION_IDLE.
 */
public class Events {
    private volatile RfidConnectionState m_ConnectionState = RfidConnectionState.CONNECTION_IDLE;
    private Actions m_Actions;
    private NativeLibParams m_NativeLibParams;
    int m_hReaderHandle;
    String m_sHostName;
    boolean m_IsUTCClockSupported;

    Events(Actions actions) {
        m_Actions = actions;
    }

    public RfidConnectionState getRfidConnectionState() {
        return m_ConnectionState;
    }

    void setRfidConnectionState(RfidConnectionState state) {
        m_ConnectionState = state;
    }

    void init(NativeLibParams nativeLibParams) {
        m_NativeLibParams = nativeLibParams;
    }

    /**
     * Restores the event registrations after a reconnect. Fails when init never ran, as there is
     * nothing to restore.
     */
    boolean setRfidReConnectionStateEvents() {
        // The result depends only on whether init stored a non-null parameters object; no other
        // call is made.
        return m_NativeLibParams != null;
    }

    void dispose() {
        m_Actions = null;
        m_NativeLibParams = null;
        m_hReaderHandle = 0;
        m_sHostName = null;
        m_IsUTCClockSupported = false;
    }
}
