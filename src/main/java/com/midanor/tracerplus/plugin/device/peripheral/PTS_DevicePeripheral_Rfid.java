/*
 * Holds the settings and helpers shared by every RFID reader peripheral. Enable records the scan
 * stop, tag session and scan-all-banks choice, and routes the radio power through setRadioPower,
 * which a subclass can override to reach the hardware. Tag read, write and lock fail with false
 * until overridden. A tag mask set here switches the trigger to a location search, and
 * _getLockBitsPayload turns a lock bank and lock type into the Gen2 lock word. The enums cross the
 * plug-in boundary as ordinals, so their order must stay fixed.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

/**
 * Base class for RFID readers. Keeps the reader settings (radio power, scan stop, tag session,
 * scan-all-banks and tag mask) and builds the Gen2 lock payload. Tag access is a no-op default
 * that subclasses override.
 */
public class PTS_DevicePeripheral_Rfid extends PTS_DevicePeripheral {

    /**
     * Gen2 memory banks; the ordinal is the bank number.
     */
    public static enum ePTS_MemBank {
        eReserved,
        eEPC,
        eTID,
        eUser
    }

    /**
     * Lockable fields, in the order of the Gen2 lock mask and action bits.
     */
    public static enum ePTS_LockBank {
        eKillPassword,
        eAccessPassword,
        eEPC,
        eTID,
        eUser
    }

    /**
     * Lock actions; the ordinal is the field's two Gen2 action bits.
     */
    public static enum ePTS_LockType {
        eUnlock,
        ePermaUnlock,
        eLock,
        ePermaLock
    }

    public static enum ePTS_RfidScanStop {
        eTriggerRelease,
        eTagRead
    }

    public static enum ePTS_TagSession {
        eS0,
        eS1,
        eS2,
        eS3;

        /**
         * S0 gives 0 through S3 giving 3, matching the session number.
         */
        public int toInt() {
            return ordinal();
        }
    }

    private static int USER_MEMBANK_BYTE_COUNT = 64;
    private static int EPC_MEMBANK_BYTE_COUNT = 12;

    /**
     * Power used until enable or setRadioPower changes it.
     */
    protected int m_nRadioPower = 30;
    protected PTS_GeigerThread m_pGeigerThread = null;

    private ePTS_RfidScanStop m_eScanStop = ePTS_RfidScanStop.eTriggerRelease;
    private ePTS_TagSession m_eTagSession = ePTS_TagSession.eS0;
    private boolean m_bScanAllMemBanks = false;
    private String m_sTagMask = "";
    private boolean m_bIsScanning = false;

    /**
     * Stores the reader settings and applies the radio power. Enabling the RFID collector is left
     * to the subclass.
     */
    public boolean enable(int nBarcodeTimeoutMs, int nRfidTimeoutMs, int nRfidRadioPower, ePTS_RfidScanStop eScanStopBehavior, ePTS_TagSession eTagSession, boolean bScanAllMemBanks) {
        m_eScanStop = eScanStopBehavior;
        m_eTagSession = eTagSession;
        m_bScanAllMemBanks = bScanAllMemBanks;
        // Goes through the overridable setter rather than the field, so a subclass can apply the
        // new power to its reader.
        setRadioPower(nRfidRadioPower);
        return true;
    }

    public boolean writeToTag(String sTagMask, String sData, ePTS_MemBank eMemBank, StringBuilder sError, int nStartingAddressInWords, int nWriteLengthInWords, String sPassword) {
        return false;
    }

    public boolean readTag(String sEPCLabel, ePTS_MemBank eMemBank, StringBuilder sData, StringBuilder sError, int nStartingAddressInWords, int nReadLengthInWords, String sPassword) {
        return false;
    }

    public boolean lockTag(String sTagMask, ePTS_LockBank eLockBank, ePTS_LockType eLockType, String sPassword, StringBuilder sError) {
        return false;
    }

    public void setRadioPower(int nRadioPower) {
        m_nRadioPower = nRadioPower;
    }

    /**
     * A non-empty mask turns the trigger from inventory into a location search for that tag.
     */
    public void setTagMask(String sTagMask) {
        m_sTagMask = sTagMask;
    }

    public String getTagMask() {
        return m_sTagMask;
    }

    public boolean getScanAllMemBanks() {
        return m_bScanAllMemBanks;
    }

    public ePTS_TagSession getTagSession() {
        return m_eTagSession;
    }

    public ePTS_RfidScanStop getScanStop() {
        return m_eScanStop;
    }

    protected void setIsScanning(boolean bIsScanning) {
        m_bIsScanning = bIsScanning;
    }

    public int getUserMemoryBankByteCount() {
        return USER_MEMBANK_BYTE_COUNT;
    }

    public int getEPCMemoryBankByteCount() {
        return EPC_MEMBANK_BYTE_COUNT;
    }

    protected String padLeftZeros(String s, int nLength) {
        StringBuilder sb = new StringBuilder();
        // Prepends one '0' per missing character: ("1A", 4) gives "001A", while a string already
        // at or over the length comes back unchanged.
        for (int i = s.length(); i < nLength; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }

    /**
     * The 20-bit Gen2 lock payload: bits 19..10 are the mask and bits 9..0 the action, two bits
     * per field in the order kill password, access password, EPC, TID, user.
     */
    protected int _getLockBitsPayload(ePTS_LockBank eLockBank, ePTS_LockType eLockType) {
        // Worked example: eEPC (ordinal 2) gives shift 4, so the mask is 0x3 << 14 = 0xC000; eLock
        // (ordinal 2) adds 2 << 4 = 0x20, for a payload of 0xC020. eKillPassword shifts furthest,
        // to mask bits 19..18.
        int nShift = 2 * (4 - eLockBank.ordinal());
        return (0x3 << (10 + nShift)) | (eLockType.ordinal() << nShift);
    }
}
