/*
 * Holds a reader handle, which Dispose resets to 0 when the reader is released.
 */
package com.zebra.rfid.api3;

/**
 * Version information of a connected reader.
 */
public class VersionInfo {
    int m_hReaderHandle;

    void Dispose() {
        m_hReaderHandle = 0;
    }
}
