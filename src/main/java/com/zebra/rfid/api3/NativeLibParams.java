/*
 * Carries the tag data handle, a long that stays 0 until assigned.
 */
package com.zebra.rfid.api3;

/**
 * Parameters shared with the library by the reader's components. A tag data handle of 0 means
 * none was allocated.
 */
class NativeLibParams {
    private long m_TagDataHandle;

    long getTagDataHandle() {
        return m_TagDataHandle;
    }
}
