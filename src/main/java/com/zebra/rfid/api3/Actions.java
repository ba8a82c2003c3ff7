/*
 * Groups a reader's action areas: inventory, tag access, locating and pre-filters. Each area is a
 * public final member. Actions.init stores the native parameters and the UTC-clock flag. TagAccess
 * has its own init and nests its own members. Dispose clears the stored native parameters and the
 * top-level handle.
 */
package com.zebra.rfid.api3;

/**
 * Actions of a reader. Each member object keeps its own copy of the reader handle.
 */
public class Actions {
    int m_hReaderHandle;
    private NativeLibParams m_NativeLibParams;
    private boolean m_IsUTCClockSupported;
    public final Inventory Inventory = new Inventory();
    public final TagAccess TagAccess = new TagAccess();
    public final TagLocationing TagLocationing = new TagLocationing();
    public final PreFilters PreFilters = new PreFilters();

    /**
     * Only this object's fields are set here; the members' handles and TagAccess's flag are left
     * as they are.
     */
    void init(NativeLibParams nativeLibParams, boolean isUTCClockSupported) {
        m_NativeLibParams = nativeLibParams;
        m_IsUTCClockSupported = isUTCClockSupported;
    }

    /**
     * TagAccess's own parameters are cleared too, but the members' handles keep their values.
     */
    void Dispose() {
        m_NativeLibParams = null;
        TagAccess.m_NativeLibParams = null;
        m_hReaderHandle = 0;
    }

    public static class Inventory {
        int m_hReaderHandle;
    }

    public static class TagLocationing {
        int m_hReaderHandle;
    }

    public static class PreFilters {
        int m_hReaderHandle;
    }

    public static class TagAccess {
        int m_hReaderHandle;
        boolean m_IsUTCClockSupported;
        private NativeLibParams m_NativeLibParams;
        public final OperationSequence OperationSequence = new OperationSequence();
        public final NXP NXP = new NXP();
        public final Impinj Impinj = new Impinj();

        /**
         * The parameters are only stored; nothing in this body throws.
         */
        void init(NativeLibParams nativeLibParams) throws OperationFailureException {
            m_NativeLibParams = nativeLibParams;
        }

        public static class OperationSequence {
            int m_hReaderHandle;

            void init() throws OperationFailureException {
            }
        }

        public static class NXP {
            int m_hReaderHandle;
        }

        public static class Impinj {
            int m_hReaderHandle;
        }
    }
}
