/*
 * Holds a reader's configuration state: its handle, capabilities, trace level and native
 * parameters. The package-private init and dispose set up and release the native parameters.
 */
package com.zebra.rfid.api3;

/**
 * Configuration of a reader, built on its capabilities.
 */
public class Config {
    int m_hReaderHandle;
    ReaderCapabilities m_ReaderCaps;
    private TRACE_LEVEL m_TraceLevel;
    private NativeLibParams m_NativeLibParams;

    public void setTraceLevel(TRACE_LEVEL traceLevel) {
        m_TraceLevel = traceLevel;
    }

    void init(NativeLibParams nativeLibParams) {
        m_NativeLibParams = nativeLibParams;
    }

    /**
     * dispose releases the capabilities and handle along with the parameters, but the trace level
     * is kept.
     */
    void dispose() {
        m_NativeLibParams = null;
        m_ReaderCaps = null;
        m_hReaderHandle = 0;
    }
}
