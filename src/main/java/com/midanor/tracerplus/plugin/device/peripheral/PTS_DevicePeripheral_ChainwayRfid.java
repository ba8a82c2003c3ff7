/*
 * Drives a UHF RFID reader through RFIDWithUHFUART for the device plugin, turning trigger presses
 * into tag inventories or single-tag location searches and answering single-tag read, write and
 * lock requests. initialize must run first: it loads this peripheral's JSON properties and creates
 * the shared reader in m_pChainwayReader. The enable calls only set flags, and those flags decide
 * whether hardware key events start and stop scanning. Tags found during inventory reach a
 * main-looper Handler, which filters them and sends them to JavaScript as JSON through
 * PTS_Device.sendJavascript; location results go to _handleGeigerRead instead. Tag access methods
 * raise radio power to the maximum and restore the earlier level in their finally blocks.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.midanor.tracerplus.plugin.device.PTS_Device;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.deviceapi.interfaces.IUHFLocationCallback;
import com.ubx.usdk.util.SoundTool;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PTS_DevicePeripheral_ChainwayRfid extends PTS_DevicePeripheral_Rfid {
    public static String      STR_LOG_TAG                             = "PTS_DevicePeripheral_ChainwayRfid";

    /**
     * Label passed to PTS_GeigerThread when a tag mask starts a new location thread.
     */
    public  static String      STR_DEVICE_TYPE_READABLE_CHAINWAY        = "Chainway RFID Reader";


    /**
     * Assigned by initialize. setRadioPower and lockTag check it for null before use; the scan and
     * tag access paths call it directly.
     */
    public RFIDWithUHFUART m_pChainwayReader;

   /**
     * Holds the result from a tag access event performed.
     */
    private String m_sTagAccessResult = "";

    /**
     * Performing a specific tag access operation (read/write/lock/etc.)
     */
    private Boolean m_bTagAccessInProgress = false;

    /**
     * Indicates whether the last requested tag access operation was successful.
     * completed without an error.
     */
    private Boolean m_bTagAccessSuccess = false;

    /**
     * Upper clamp for setRadioPower, and the level that readTag and writeToTag switch to for the
     * length of one tag access.
     */
    private static int MAX_RADIOPOWER = 30;
    private static int MIN_RADIOPOWER = 5;

    /**
     * Held by _startScanning and _stopScanning so one trigger's mode setup and start cannot
     * interleave with another trigger's stop.
     */
    private Lock m_lock = new ReentrantLock();

    /**
     * Only records the type and parent and marks the peripheral as RFID capable; no reader exists
     * until initialize runs.
     */
    public PTS_DevicePeripheral_ChainwayRfid(PTS_Device device) {
        m_ePeripheralType = PTS_DevicePeripheral.ePTS_PeripheralType.Chainway;
        m_pParentDevice = device;

        m_bDoesHaveRfidReader = true;
    }

    /**
     * Initialize
     * @param device PTS_Device
     * @return boolean
     */
    @Override
    public boolean initialize(PTS_Device device) {
        m_pParentDevice = device;

        // Properties are applied before the m_bIsEnabled check, so a disabled peripheral still has
        // its JSON parameters loaded.
        _initPeripheralParameters(device);

        boolean bReturn = false;

        if ( m_bIsEnabled == false ) {
            return false;
        }

        try {
            // getInstance returns the library's reader object and init binds it to the host
            // activity; any exception is logged and initialize returns false.
            m_pChainwayReader = RFIDWithUHFUART.getInstance();
            m_pChainwayReader.init(device.getContext().getActivity());

            bReturn = true;
        }
        catch (Exception ex) {
            Log.d(STR_LOG_TAG, "initialize: Exception: " + ex.getMessage());
        }

        return bReturn;
    }

    private void _initPeripheralParameters(PTS_Device device) {
        if ( device == null ) {
            return;
        }

        try {
            // A null result means no properties are configured for this type, and the current
            // defaults are kept.
            JSONObject oDeviceProperties = device.getJsonPropertiesForDeviceType(PTS_DevicePeripheral.ePTS_PeripheralType.Chainway);
            if ( oDeviceProperties != null ) {
                _initPeripheralParametersFromJson( oDeviceProperties );
            }
        }
        catch (Exception ex) {
            Log.d(STR_LOG_TAG, "_initPeripheralParameters: Exception: " + ex.getMessage());
        }
    }

    /**
     * Handle a hardware key press, if applicable.
     * @param  nKeyCode  Key that was pressed.
     */
    @Override
    public void handleHardwareKeyDown(int nKeyCode) {
        // The key code is not checked here, so any key down starts a scan while RFID is enabled;
        // release below only reacts to key code 0.
        if ( m_bIsEnabled_Rfid == true ) {
            _startScanning(false);
        }
    }


    /**
     * Handle a key release, if applicable.
     * @param nKeyCode  Key that was released.
     */
    @Override
    public void handleHardwareKeyUp(int nKeyCode) {
        // Only key code 0 ends the scan, and only while the RFID collector flag is set.
        if ( nKeyCode == 0 && m_bIsEnabled_Rfid == true ) {
            _stopScanning(false);
        }
    }

    @Override
    public boolean enable(int nBarcodeTimeoutMs, int nRfidTimeoutMs, int nRfidRadioPower, PTS_DevicePeripheral_Rfid.ePTS_RfidScanStop eScanStopBehavior, PTS_DevicePeripheral_Rfid.ePTS_TagSession eTagSession, boolean bScanAllMemBanks) {
        try
        {
            // The base class stores the timeouts, power, stop behaviour, session and all-banks
            // choice. The RFID flag is then set so that hardware keys begin to drive scanning.
            super.enable(nBarcodeTimeoutMs, nRfidTimeoutMs, nRfidRadioPower, eScanStopBehavior, eTagSession, bScanAllMemBanks);
            enable( PTS_DevicePeripheral.ePTS_DataCollectorType.RFID );
        }
        catch ( Exception ex ) {
            Log.d(STR_LOG_TAG, "enable: Exception: " + ex.getMessage());
        }
        return false;
    }

    @Override
    public boolean connect() {
        return false;
    }

    @Override
    public boolean disconnect() {
        return false;
    }

    @Override
    public boolean enable( PTS_DevicePeripheral.ePTS_DataCollectorType eDataCollectorType) {
        try {
            // A collector type other than Barcode or RFID leaves both flags unchanged.
            if ( eDataCollectorType.equals(PTS_DevicePeripheral.ePTS_DataCollectorType.Barcode) ) {
                m_bIsEnabled_Barcode = true;
            }
            else if ( eDataCollectorType.equals(PTS_DevicePeripheral.ePTS_DataCollectorType.RFID) ) {
                m_bIsEnabled_Rfid = true;
            }
        }
        catch ( Exception ex ) {
            Log.d(STR_LOG_TAG, "enable: Exception: " + ex.getMessage());
        }
        return false;
    }

    @Override
    public boolean disable( PTS_DevicePeripheral.ePTS_DataCollectorType eDataCollectorType) {
        boolean bReturn = false;
        try {
            if ( eDataCollectorType.equals(PTS_DevicePeripheral.ePTS_DataCollectorType.Barcode) ) {
                m_bIsEnabled_Barcode = false;
            }
            else if ( eDataCollectorType.equals(PTS_DevicePeripheral.ePTS_DataCollectorType.RFID)) {
                m_bIsEnabled_Rfid = false;
            }
            // Reached for any non-null type, including one that matches neither branch; only an
            // exception, such as a null argument, gives false.
            bReturn = true;
        }
        catch ( Exception ex ) {
            Log.d(STR_LOG_TAG, "disable: Exception: " + ex.getMessage());
        }
        return bReturn;
    }

    @Override
    public boolean getIsEnabled(PTS_DevicePeripheral.ePTS_DataCollectorType eDataCollectorType) {
        boolean bReturn = false;
        try {
            // Returns false for a type other than Barcode or RFID, and for a null type once the
            // exception is caught.
            if ( eDataCollectorType.equals(PTS_DevicePeripheral.ePTS_DataCollectorType.Barcode)) {
                bReturn = m_bIsEnabled_Barcode;
            }
            else if ( eDataCollectorType.equals(PTS_DevicePeripheral.ePTS_DataCollectorType.RFID)) {
                bReturn = m_bIsEnabled_Rfid;
            }
        }
        catch ( Exception ex ) {
            Log.d(STR_LOG_TAG, "getIsEnabled: Exception: " + ex.getMessage());
        }
       return bReturn;
    }

    /**
     * The lifecycle and reconnect hooks are empty, so the reader stays as it is across pause and
     * resume.
     */
    @Override
    public void handleAppOnPause(Context context) {
    }

    @Override
    public void handleAppOnResume(Context context) {
    }

    @Override
    public void handleReconnectPeripherals(Boolean bUserInitiated) {
    }

    @Override
    public boolean shutdown() {
        return true;
    }

    @Override
    public boolean writeToTag(String sTagMask, String sData, ePTS_MemBank eMemBank, StringBuilder sError, int nStartingAddressInWords, int nWriteLengthInWords, String sPassword) {
        boolean bWriteSuccessful = false;
        // Captured before the temporary boost so the finally block can put the caller's level
        // back.
        int nRequestedRadioPower = m_nRadioPower;

        try {
            int nMemBank = 0;
            // Bit pointer where the EPC mask starts: EPC word 2 times 16 bits gives 32.
            int nWordPtrBytes = 32; // Always 32

            // Memory banks map to Gen2 bank numbers 3 for user, 0 for reserved and 1 for EPC. A
            // negative start word defaults to 0, or to 2 for EPC so that the PC words are skipped.
            if (eMemBank.equals(ePTS_MemBank.eUser)) {
                if (nStartingAddressInWords < 0) {
                    nStartingAddressInWords = 0;
                }
                nMemBank = 3;
            }
            else if (eMemBank.equals(ePTS_MemBank.eReserved)) {
                if (nStartingAddressInWords < 0) {
                    nStartingAddressInWords = 0;
                }
                nMemBank = 0;
            }
            else if (eMemBank.equals(ePTS_MemBank.eEPC)) {
                if (nStartingAddressInWords < 0) {
                    // EPC data starts at word offset 2
                    nStartingAddressInWords = 2;
                }
                nMemBank = 1;
            }
            else {
                // Also rejects TID. The message reaches sError through the catch, and the finally
                // block still restores power.
                throw new Exception("Invalid memory bank for write operation.");
            }

            // Bit offset of the starting word
            int nMemOffset = (nStartingAddressInWords * 16);

            m_bTagAccessInProgress = true;
            m_bTagAccessSuccess = false;
            m_sTagAccessResult = "";

            // When sPassword is empty, the fixed default access password is sent.
            String sAccessPwd = "00000000";
            if (!sPassword.isEmpty()) {
                sAccessPwd = sPassword;
            }

            // Clamped to MAX_RADIOPOWER; the access runs at full power and the finally block
            // undoes this.
            setRadioPower(MAX_RADIOPOWER);

            if (eMemBank.equals(ePTS_MemBank.eEPC)) {
                // EPC writes use the bit offset nMemOffset. For example, a default start of word 2
                // gives bit 32, and a 24 hex character mask gives a length of 96 bits.
                int nLen = sTagMask.length() * 4;

                m_bTagAccessSuccess = m_pChainwayReader.writeDataToEpc(sAccessPwd, 1, nMemOffset, nLen, sTagMask, sData);
            }
            else {
                // Each hex character is 4 bits. A 24 character EPC mask is 96 bits, and 8 hex
                // characters of new data are 8 / 4 = 2 words.
                int nTagMaskBits = sTagMask.length() * 4;
                int nNewDataLen = sData.length() / 4;

                m_bTagAccessSuccess = m_pChainwayReader.writeData(sAccessPwd, 1, nWordPtrBytes, nTagMaskBits, sTagMask, nMemBank, nStartingAddressInWords, nNewDataLen, sData);
            }

            // A failed write is turned into an exception so that the reader's error code reaches
            // sError through the catch.
            if (m_bTagAccessSuccess == true) {
                bWriteSuccessful = true;
                sError.append("Tag write successful");
            }
            else {
                throw new Exception("Tag write failed: " + m_pChainwayReader.getErrCode());
            }
        }
        catch (Exception ex) {
            sError.append(ex.getMessage());

            Log.d(STR_LOG_TAG, "writeToTag: Exception: " + ex.getMessage());
        }
        finally {
            // Runs on success and on failure. The saved level passes through the clamp again, so a
            // stored value outside 5..30 comes back clamped.
            setRadioPower(nRequestedRadioPower);

            m_bTagAccessSuccess = false;
        }

        return bWriteSuccessful;
    }

    @Override
    public boolean readTag(String sEPCLabel, ePTS_MemBank eMemBank, StringBuilder sData, StringBuilder sError,
                           int nStartingAddressInWords, int nReadLengthInWords, String sPassword) {
        boolean bResult = false;

        // Saved before setRadioPower(MAX_RADIOPOWER) so the finally block can restore it.
        int nRadioPower = m_nRadioPower;
        try {
            int nMemBank = 0;
            int nWordPtrBytes = 32; // Always 32

            // Negative arguments select defaults per bank. The start word defaults to 0, or 2 for
            // EPC. The length defaults to the configured byte count / 2 for user and EPC, for
            // example 64 bytes gives 32 words, and to 4 words for reserved and 2 words for TID.
            if (eMemBank.equals(ePTS_MemBank.eUser)) {
                if (nStartingAddressInWords < 0) {
                    nStartingAddressInWords = 0;
                }
                if (nReadLengthInWords < 0) {
                    nReadLengthInWords = getUserMemoryBankByteCount() / 2;
                }
                nMemBank = 3;
            }
            else if (eMemBank.equals(ePTS_MemBank.eReserved)) {
                if (nStartingAddressInWords < 0) {
                    nStartingAddressInWords = 0;
                }

                if (nReadLengthInWords < 0) {
                    nReadLengthInWords = 4;
                }
                nMemBank = 0;
            }
            else if (eMemBank.equals(ePTS_MemBank.eEPC)) {
                if (nStartingAddressInWords < 0) {
                    // EPC data starts at word offset 2
                    nStartingAddressInWords = 2;
                }

                if (nReadLengthInWords < 0) {
                    nReadLengthInWords = getEPCMemoryBankByteCount() / 2;
                }
                nMemBank = 1;
            }
            else if (eMemBank.equals(ePTS_MemBank.eTID)) {
                if (nStartingAddressInWords < 0) {
                    nStartingAddressInWords = 0;
                }

                if (nReadLengthInWords < 0) {
                    nReadLengthInWords = 2;
                }
                nMemBank = 2;
            }
            else {
                throw new Exception("Invalid memory bank for read operation.");
            }

            // These fields hold the state of one access; the finally block clears all three
            // whatever the outcome.
            m_bTagAccessInProgress = true;
            m_bTagAccessSuccess = false;
            m_sTagAccessResult = "";

            String sAccessPwd = "00000000";
            if (!sPassword.isEmpty()) {
                sAccessPwd = sPassword;
            }

            setRadioPower(MAX_RADIOPOWER);

            // The target tag is chosen by matching sEPCLabel against EPC memory from bit 32, the
            // same mask addressing that writeToTag uses.
            int nTagMaskBits = sEPCLabel.length() * 4;
            m_sTagAccessResult = m_pChainwayReader.readData(sAccessPwd, 1, nWordPtrBytes, nTagMaskBits, sEPCLabel, nMemBank, nStartingAddressInWords, nReadLengthInWords);

            // Success needs exactly 4 hex characters per word. For example, 4 words must return 16
            // characters, and a shorter or null result counts as a failure with the reader's error
            // code.
            if (m_sTagAccessResult != null && m_sTagAccessResult.length() == nReadLengthInWords * 4) {
                // Success
                sData.append(m_sTagAccessResult);
                bResult = true;
                m_bTagAccessSuccess = true;

                sError.append("Tag read successful");
            }
            else {
                throw new Exception("Failed reading tag memory bank: " + m_pChainwayReader.getErrCode());
            }
        }
        catch (Exception ex) {
            sError.append(ex.getMessage());

            Log.d(STR_LOG_TAG, "readTag: Exception: " + ex.getMessage());
        }
        finally {
            // Clearing state here keeps m_sTagAccessResult from holding the last tag's data after
            // the call returns.
            m_bTagAccessSuccess = false;
            m_bTagAccessInProgress = false;
            m_sTagAccessResult = "";

            setRadioPower(nRadioPower);
        }

        return bResult;
    }

    @Override
    public boolean lockTag(String sTagMask, ePTS_LockBank eLockBank, ePTS_LockType eLockType, String sPassword, StringBuilder sError) {
        boolean bResult = false;
        try {
            // LockMem(String accessPwd, int filter, int bitPtr, int maskLen, String EPC, String mask)
            int nLockCode = _getLockBitsPayload(eLockBank, eLockType);
            // The lock code is written in hex and left-padded to five digits. For example, a code
            // of 0x80 becomes "80" and then "00080".
            String sLockPayload = Integer.toString(nLockCode, 16);
            sLockPayload = padLeftZeros(sLockPayload, 5); // Should be 5 digits

            // Falls back to the fixed default access password when sPassword is empty.
            String sAccessPassword = "00000000";
            if (!sPassword.isEmpty()) {
                sAccessPassword = sPassword;
            }

            // With no reader, bResult stays false and the caller gets "Tag lock failed" instead of
            // an exception.
            if (m_pChainwayReader != null) {
                // Filter of 1 indicates EPC
                // Bit pointer of 32 is the start of EPC memory bank
                // Mask to use is the tag label
                bResult = m_pChainwayReader.lockMem(sAccessPassword, 1, 32, sTagMask.length() * 4, sTagMask, sLockPayload);
            }

            if ( bResult == true ) {
                sError.append("Tag lock successful");
            }
            else {
                sError.append("Tag lock failed");
            }
        }
        catch (Exception ex) {
            // Exceptions from _getLockBitsPayload or lockMem end up as the message in sError, and
            // false is returned.
            sError.append(ex.getMessage());
            ex.printStackTrace();
        }
        finally {
            m_bTagAccessSuccess = false;
        }
        return bResult;
    }

    /**
     * Set the radio power level, clamped to the supported range.
     * @param nRadioPower  Requested power level.
     */
    @Override
    public void setRadioPower(int nRadioPower) {
        try {
            // Clamps the request to 5..30. For example, 40 becomes 30 and 2 becomes 5.
            if ( nRadioPower < MIN_RADIOPOWER ) {
                nRadioPower = MIN_RADIOPOWER;
            }
            else if ( nRadioPower > MAX_RADIOPOWER ) {
                nRadioPower = MAX_RADIOPOWER;
            }


            // The base class gets the clamped value first, and the reader is set only once it
            // exists, so calls before initialize still record the level.
            super.setRadioPower(nRadioPower);

            if ( m_pChainwayReader != null ) {
                m_pChainwayReader.setPower(nRadioPower);
            }
        }
        catch ( Exception ex ) {
            Log.d(STR_LOG_TAG, "setRadioPower: Exception: " + ex.getMessage());
        }
    }

    /**
     * Set the tag mask.  If the tag mask is not null and has a length greater than zero, the current
     * scanning mode will be changed to Geiger mode.
     * @param sTagMask  EPC tag mask.
     */
    @Override
    public void setTagMask(String sTagMask) {
        try {
            super.setTagMask(sTagMask);

            // A non-empty mask stops the current Geiger thread and starts a new one; an empty or
            // null mask stops the current one.
            if ( getTagMask() != null && getTagMask().length() > 0 ) {
                if ( m_pGeigerThread != null ) {
                    m_pGeigerThread.setRunning(false);
                }
                m_pGeigerThread = new PTS_GeigerThread(STR_DEVICE_TYPE_READABLE_CHAINWAY, getTagMask());
                m_pGeigerThread.start();
            }
            else if ( m_pGeigerThread != null ) {
                m_pGeigerThread.setRunning(false);
            }
        }
        catch ( Exception ex ) {
            Log.d(STR_LOG_TAG, "setTagMask: Exception: " + ex.getMessage());
        }
    }

    /**
     * Helper method to begin an RFID inventory or tag search.
     */
    private void _startScanning(boolean bUserInitiated) {
        boolean bScanStarted = false;
        try {
            m_lock.lock();

            // A non-empty mask means a location search for that one tag; otherwise a normal
            // inventory runs.
            boolean bTagMaskInUse = (getTagMask() != null && getTagMask().length() > 0 ? true: false);
            // All-banks mode asks the reader to return EPC, TID and user memory, with the user
            // length in words taken from the byte count / 2. A mask always uses plain EPC mode.
            if ( getScanAllMemBanks() == true && bTagMaskInUse == false ) {
                // Scan all memory banks
                m_pChainwayReader.setEPCAndTIDUserMode(0, getUserMemoryBankByteCount() / 2);
            }
            else {
                m_pChainwayReader.setEPCMode();
            }

            if ( bTagMaskInUse == false ) {
                // Adjust the RFID session, if needed
                Gen2Entity oGen2 = m_pChainwayReader.getGen2();
                oGen2.setQuerySession(getTagSession().toInt() );
                m_pChainwayReader.setGen2(oGen2);
            }

            try {
                JSONObject oJsonData = new JSONObject();

                // The trigger-press event is sent to JavaScript before the radio starts, and a
                // JSON failure here does not stop the scan.
                oJsonData.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_TRIGGERPRESS);
                oJsonData.put(PTS_Device.JSON_PROP_DEVICETYPE, JSON_PROP_DEVICETYPE_PERIPHERAL_CHAINWAY);
                oJsonData.put(PTS_Device.JSON_PROP_DATACOLLECTORMODE, PTS_DevicePeripheral.ePTS_DeviceMode.Rfid.ordinal());

                PTS_Device.sendJavascript(oJsonData);
            } catch (JSONException ex)
            {
                ex.printStackTrace();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            if ( bTagMaskInUse == false ) {
                // Trigger-release mode runs a continuous inventory until _stopScanning, while
                // tag-read mode does one synchronous read and stops. A continuous inventory that
                // is already running is not restarted.
                if ( getScanStop().equals(ePTS_RfidScanStop.eTriggerRelease) ) {
                    if (m_pChainwayReader.isInventorying() == false) {
                        // The callback only posts the tag to handler, so the filtering and JSON
                        // work run on the main looper.
                        m_pChainwayReader.setInventoryCallback(new IUHFInventoryCallback() {
                            public void callback(final UHFTAGInfo oTagInfo) {
                                Message oMsg = handler.obtainMessage();
                                oMsg.obj = oTagInfo;
                                oMsg.what = MSG_TYPE_TAGREAD;
                                handler.sendMessage(oMsg);
                            }
                        });

                        // Starts the 10 ms polling loop that keeps running in handler while the
                        // reader reports it is inventorying.
                        if (m_pChainwayReader.startInventoryTag() == true) {
                            handler.sendEmptyMessageDelayed(MSG_TYPE_RADIOOP, 10L);
                        }
                    }
                }
                else if ( getScanStop().equals(ePTS_RfidScanStop.eTagRead) ) {
                    // A null result means no tag answered, and nothing is sent.
                    UHFTAGInfo oTagInfo = m_pChainwayReader.inventorySingleTag();
                    if ( oTagInfo != null ) {
                        Message oMsg = handler.obtainMessage();
                        oMsg.obj = oTagInfo;
                        oMsg.what = MSG_TYPE_TAGREAD;
                        handler.sendMessage(oMsg);
                    }
                }
            }
            else {
                // Searches for the masked tag, matching from bit 32 of EPC bank 1. Each location
                // value the reader reports goes to _handleGeigerRead, whatever isValid says.
                m_pChainwayReader.startLocation(m_pParentDevice.getContext().getActivity(), getTagMask(), 1, 32, new IUHFLocationCallback()
                {
                    public void getLocationValue(int nLocationValue, boolean isValid) {
                        _handleGeigerRead(nLocationValue);
                    }
                });


            }
            // Only set once every step above has succeeded, so a failure leaves the scanning state
            // false in the finally block.
            bScanStarted = true;
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
        }
        finally {
            setIsScanning(bScanStarted);

            m_lock.unlock();
        }
    }

    /**
     * Helper method to end an RFID inventory or tag search.
     */
    private void _stopScanning(boolean bUserInitiated) {
        try {
            m_lock.lock();

            // The mask is read again here, so the stop path matches the start path only while the
            // mask is unchanged between key down and key up.
            boolean bTagMaskOn = (getTagMask() != null && getTagMask().length() > 0 ? true : false);

            // Scanning is marked as stopped before the reader is told to stop.
            setIsScanning(false);

            try {
                if ( bTagMaskOn == false ) {
                    // stopInventory is only called while an inventory is actually running; a
                    // single-tag read has already finished.
                    if ( m_pChainwayReader != null && m_pChainwayReader.isInventorying() == true ) {
                        m_pChainwayReader.stopInventory();
                    }
                }
                else if ( m_pChainwayReader != null ) {
                    m_pChainwayReader.stopLocation();
                }

                JSONObject oJsonData = new JSONObject();

                // The release event is sent even when nothing was running, so JavaScript always
                // sees a press/release pair per trigger.
                oJsonData.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_TRIGGERRELEASE);
                oJsonData.put(PTS_Device.JSON_PROP_DEVICETYPE, JSON_PROP_DEVICETYPE_PERIPHERAL_CHAINWAY);
                oJsonData.put(PTS_Device.JSON_PROP_DATACOLLECTORMODE, PTS_DevicePeripheral.ePTS_DeviceMode.Rfid.ordinal());

                PTS_Device.sendJavascript(oJsonData);
            } catch (JSONException ex)
            {
                ex.printStackTrace();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // Not in a finally block; it is skipped only if setIsScanning or the mask check
            // throws, because the inner try catches everything else.
            m_lock.unlock();
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Message codes for handler: one carries a UHFTAGInfo and the other is the inventory polling
     * tick.
     */
    private static int MSG_TYPE_TAGREAD = 1;
    private static int MSG_TYPE_RADIOOP = 2;

    // Handler to facilitate accessing GUI for Chainway responses
    Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg){
            // Runs on the main looper. A tag message becomes a single-element JSON array sent to
            // JavaScript.
            if ( msg.what == MSG_TYPE_TAGREAD ) {
                UHFTAGInfo oTagInfo = (UHFTAGInfo) msg.obj;
                try {
                    // Tags rejected by the parent device's EPC filter list are dropped with no
                    // event.
                    if ( m_pParentDevice.checkRfidEpcFilterList(oTagInfo.getEPC()) == false ) {
                        return;
                    }

                    JSONArray oDataArray = new JSONArray();
                    JSONObject oJsonData = new JSONObject();

                    // An RSSI string that cannot be parsed as a double is reported as -1.
                    double dRssi = -1;
                    try {
                        dRssi = Double.parseDouble(oTagInfo.getRssi() );
                    }
                    catch ( Exception ex ) {}


                    // Android's JSONObject.put removes the key when the value is null, so the
                    // user-memory property only appears when the reader returns user data.
                    String sUserMemory = oTagInfo.getUser();

                    oJsonData.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_RFID);
                    oJsonData.put(PTS_Device.JSON_PROP_EVENTDATA, oTagInfo.getEPC());
                    oJsonData.put(PTS_Device.JSON_PROP_RFID_USERMEMBANK, sUserMemory);
                    oJsonData.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_DevicePeripheral.JSON_PROP_DEVICETYPE_PERIPHERAL_CHAINWAY  );
                    oJsonData.put(PTS_Device.JSON_PROP_RFID_RSSI, dRssi);

                    oDataArray.put(oJsonData);

                    // The array always holds the one tag built above at this point.
                    if ( oDataArray.length() > 0 ) {
                        PTS_Device.sendJavascript(oDataArray);
                    }
                } catch (JSONException ex)
                {

                }
                catch ( Exception ex ) {
                    ex.printStackTrace();
                }
            }
            else if ( msg.what == MSG_TYPE_RADIOOP ) {
                // Keep polling while the inventory is running
                if ( m_pChainwayReader.isInventorying() == true ) {
                    handler.sendEmptyMessageDelayed(MSG_TYPE_RADIOOP, 10L);
                }
                else {
                    // Once the inventory ends, any pending ticks are discarded so that the polling
                    // loop stops.
                    handler.removeMessages(MSG_TYPE_RADIOOP);
                }
            }
        }
    };

    /**
     * Starts a continuous inventory if none is running, or stops the running one. It sends the
     * same press and release events as the trigger path, but it does not take m_lock, check the
     * tag mask or update the scanning state.
     */
    private void toggleScan() {
        if (m_pChainwayReader.isInventorying() == false) {
            try {
                JSONObject oJsonData = new JSONObject();

                oJsonData.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_TRIGGERPRESS);
                oJsonData.put(PTS_Device.JSON_PROP_DEVICETYPE, JSON_PROP_DEVICETYPE_PERIPHERAL_CHAINWAY);
                oJsonData.put(PTS_Device.JSON_PROP_DATACOLLECTORMODE, PTS_DevicePeripheral.ePTS_DeviceMode.Rfid.ordinal());

                PTS_Device.sendJavascript(oJsonData);
            } catch (JSONException ex)
            {
                ex.printStackTrace();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // Uses the same callback-to-handler route as _startScanning, so tag filtering and
            // reporting are identical.
            m_pChainwayReader.setInventoryCallback(new IUHFInventoryCallback() {
                public void callback(final UHFTAGInfo oTagInfo) {
                    Message oMsg = handler.obtainMessage();
                    oMsg.obj = oTagInfo;
                    oMsg.what = MSG_TYPE_TAGREAD;
                    handler.sendMessage(oMsg);
                }
            });

            if ( m_pChainwayReader.startInventoryTag() == true) {
                handler.sendEmptyMessageDelayed(MSG_TYPE_RADIOOP, 10L);
            }
        }
        else {
            m_pChainwayReader.stopInventory();

            try {
                JSONObject oJsonData = new JSONObject();

                oJsonData.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_TRIGGERRELEASE);
                oJsonData.put(PTS_Device.JSON_PROP_DEVICETYPE, JSON_PROP_DEVICETYPE_PERIPHERAL_CHAINWAY);
                oJsonData.put(PTS_Device.JSON_PROP_DATACOLLECTORMODE, PTS_DevicePeripheral.ePTS_DeviceMode.Rfid.ordinal());

                PTS_Device.sendJavascript(oJsonData);
            } catch (JSONException ex)
            {
                ex.printStackTrace();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private void _handleGeigerRead( final int nGeigerValue) {
        try {
            // Beeps once for every location value, so the beep rate follows how often the reader
            // reports.
            SoundTool.getInstance(m_pParentDevice.getContext().getActivity()).playBeep(1);

            try {
                JSONArray oDataArray = new JSONArray();
                JSONObject oJsonData = new JSONObject();

                // Geiger read is always done looking for a specific tag.
                String sEPCLabel = getTagMask();

                oJsonData.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_RFID);
                oJsonData.put(PTS_Device.JSON_PROP_EVENTDATA, sEPCLabel );
                oJsonData.put(PTS_Device.JSON_PROP_DEVICETYPE, JSON_PROP_DEVICETYPE_PERIPHERAL_CHAINWAY);
                // The RSSI field carries the location value here rather than a parsed signal
                // strength, unlike inventory reads.
                oJsonData.put(PTS_Device.JSON_PROP_RFID_RSSI, nGeigerValue);

                oDataArray.put(oJsonData);

                PTS_Device.sendJavascript(oDataArray);
            } catch (Exception ex)
            {
                Log.d(STR_LOG_TAG, "_handleGeigerRead: Exception: " + ex.getMessage());
            }
        }
        catch ( Exception ex ) {
            Log.d(STR_LOG_TAG, "_handleGeigerRead: Exception: " + ex.getMessage());
        }
    }
}
