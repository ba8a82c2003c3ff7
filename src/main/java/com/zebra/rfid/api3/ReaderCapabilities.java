/*
 * Stores a reader's capabilities: the supported region names and whether the reader has a UTC
 * clock. getReaderCaps fills both from one wrapper call through out-parameters, using
 * m_hReaderHandle, which must be set before the call. dispose resets them to an empty list, false
 * and a zero handle.
 */
package com.zebra.rfid.api3;

import java.util.ArrayList;

/**
 * Capabilities of a reader, fetched from the device after connecting.
 */
public class ReaderCapabilities {
    int m_hReaderHandle;
    private boolean m_IsUTCClockSupported;
    public final SupportedRegions SupportedRegions = new SupportedRegions();

    /**
     * Fetches the capabilities from the reader and replaces the stored ones.
     */
    void getReaderCaps() throws OperationFailureException {
        ArrayList<String> regions = new ArrayList<>();
        // A one-element array acts as an out-parameter that the wrapper writes the flag into.
        boolean[] utcClockSupported = new boolean[1];
        RFIDResults result = API3Wrapper.GetReaderCaps(m_hReaderHandle, regions, utcClockSupported);
        // On failure the stored regions and flag keep their earlier values, because they are
        // assigned only after this check.
        if (result != RFIDResults.RFID_API_SUCCESS) {
            throw new OperationFailureException(result, "GetReaderCaps : ");
        }
        // The list is replaced rather than merged, so regions from an earlier fetch never linger.
        SupportedRegions.m_SupportedRegions = regions;
        m_IsUTCClockSupported = utcClockSupported[0];
    }

    public boolean isUTCClockSupported() {
        return m_IsUTCClockSupported;
    }

    void dispose() {
        // An empty list instead of null means code reading m_SupportedRegions after dispose never
        // sees null.
        SupportedRegions.m_SupportedRegions = new ArrayList<>();
        m_IsUTCClockSupported = false;
        m_hReaderHandle = 0;
    }

    public static class SupportedRegions {
        ArrayList<String> m_SupportedRegions = new ArrayList<>();
    }
}
