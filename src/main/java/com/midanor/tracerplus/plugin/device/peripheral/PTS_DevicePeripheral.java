/*
 * Base type for data-collecting peripherals attached to a device. It holds the peripheral's name,
 * its type, its enable, auto-connect and keep-awake settings read from project JSON, and a
 * reference to the parent device set through setParentDevice. The lifecycle, key, pause, resume
 * and activity hooks are defaults that do nothing or return fixed values, for subclasses to
 * override. Subclasses report connection changes through _handleDeviceConnectionChange. That
 * method turns the parent's keep-screen-on setting on or off when keep-awake is configured, then
 * sends a connection event to JavaScript. Static helpers map stored integers to the peripheral and
 * collector enums and fall back to a default for unknown values.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.midanor.tracerplus.plugin.device.PTS_Device;

import org.json.JSONException;
import org.json.JSONObject;

public class PTS_DevicePeripheral {

    public static String STR_LOG_TAG = "PTS_DevicePeripheral";

    public static String JSON_PROP_DEVICETYPE_PERIPHERAL_ALIEN = "ALIEN";
    public static String JSON_PROP_DEVICETYPE_PERIPHERAL_MICROSENSYS = "MICROSENSYS";
    public static String JSON_PROP_DEVICETYPE_PERIPHERAL_TSL = "TSL";
    public static String JSON_PROP_DEVICETYPE_PERIPHERAL_HONEYWELL = "HONEYWELL";
    public static String JSON_PROP_DEVICETYPE_PERIPHERAL_JANAM = "JANAM";
    public static String JSON_PROP_DEVICETYPE_PERIPHERAL_CIPHERLAB = "CIPHERLAB";
    public static String JSON_PROP_DEVICETYPE_PERIPHERAL_SOCKET = "SOCKET";
    public static String JSON_PROP_DEVICETYPE_PERIPHERAL_CHAINWAY = "CHAINWAY";
    public static String JSON_PROP_DEVICETYPE_PERIPHERAL_SYMBOL = "SYMBOL";

    public static enum ePTS_PeripheralType {
        Unknown,
        ZebraBTScanner,
        ZebraRFIDScanner,
        MicroSensys,
        Alien,
        TSL,
        Honeywell,
        Janam,
        CipherLabRFID,
        Socket,
        Chainway;

        /**
         * Codes follow declaration order, so for 0 through 10 the result equals values()[n]: 4
         * gives Alien and 10 gives Chainway. Any other value, such as -1 or 11, gives Unknown.
         */
        public static ePTS_PeripheralType fromInt(int n) {
            switch (n) {
                case 0:
                    return Unknown;
                case 1:
                    return ZebraBTScanner;
                case 2:
                    return ZebraRFIDScanner;
                case 3:
                    return MicroSensys;
                case 4:
                    return Alien;
                case 5:
                    return TSL;
                case 6:
                    return Honeywell;
                case 7:
                    return Janam;
                case 8:
                    return CipherLabRFID;
                case 9:
                    return Socket;
                case 10:
                    return Chainway;
                default:
                    return Unknown;
            }
        }
    }


    public static enum ePTS_DataCollectorType {
        Barcode,
        RFID;

        /**
         * 1 gives RFID; every other value, including 0 and negatives, gives Barcode.
         */
        public static ePTS_DataCollectorType fromInt(int n) {
            switch (n) {
                case 0:
                    return Barcode;
                case 1:
                    return RFID;
                default:
                    return Barcode;
            }
        }
    }

    public static enum ePTS_DeviceMode {
        None,
        Rfid_And_Barcode,
        Barcode,
        Rfid,
        RfidGeiger
    }

    /**
     * Keys read by _initPeripheralParametersFromJson; each key is applied only when present.
     */
    public static String JSON_PROP_PERIPHERAL_ENABLED = "enabled";
    public static String JSON_PROP_PERIPHERAL_AUTOCONNECT = "autoconnect";
    public static String JSON_PROP_PERIPHERAL_KEEPAWAKE = "keepawake";

    protected PTS_Device m_pParentDevice = null;

    protected String m_sName = "";
    /**
     * Set at the same time as m_bIsEnabled from the enabled key, so it keeps the configured value
     * after setIsEnabled changes the live one.
     */
    protected boolean m_bIsEnabledByProjectSettings = false;
    protected boolean m_bIsEnabled = false;
    /**
     * Defaults to true, so auto-connect stays on unless the JSON sets it to false.
     */
    protected boolean m_bAutoConnect = true;
    protected boolean m_bDoesHaveRfidReader = false;
    protected boolean m_bIsEnabled_Rfid = false;
    protected boolean m_bIsEnabled_Barcode = false;
    protected boolean m_bSoftScanAvailable = false;
    protected boolean m_bIsSelectingDevice = false;

    protected PTS_DevicePeripheral.ePTS_PeripheralType m_ePeripheralType = PTS_DevicePeripheral.ePTS_PeripheralType.Unknown;

    /**
     * A latch set by the first connected report and never cleared; until it is set, disconnect
     * reports are not sent.
     */
    private boolean m_bWasEverConnected = false;

    /**
     * When true, the parent device keeps the screen on while this peripheral is connected.
     */
    protected boolean m_bKeepScreenOnDuringConnection = false;

    public PTS_DevicePeripheral() {
    }

    public void setParentDevice(PTS_Device parentDevice) {
        m_pParentDevice = parentDevice;
    }


    public String getName() {
        return m_sName;
    }

    public boolean getIsEnabledByProjectSettings() {
        return m_bIsEnabledByProjectSettings;
    }

    public boolean getIsEnabled() {
        return m_bIsEnabled;
    }

    public void setIsEnabled(boolean bShouldEnable) {
        m_bIsEnabled = bShouldEnable;
    }

    public boolean getIsAutoConnect() {
        return m_bAutoConnect;
    }

    public boolean getDoesHaveRfidReader() {
        return m_bDoesHaveRfidReader;
    }

    public boolean getIsSelectingDevice() {
        return m_bIsSelectingDevice;
    }


    /**
     * Returns false by default. getIsEnabled(type), enable, disable, shutdown and
     * findAvailableAddons also return false by default, while connect and disconnect return true.
     */
    public boolean initialize(PTS_Device parentDevice) {
        return false;
    }

    public boolean getIsEnabled(ePTS_DataCollectorType eType) {
        return false;
    }

    public boolean enable(ePTS_DataCollectorType eType) {
        return false;
    }

    public boolean disable(ePTS_DataCollectorType eType) {
        return false;
    }

    public boolean connect() {
        return true;
    }

    public boolean disconnect() {
        return true;
    }

    public void handleDeviceSelected(String sDevice) {
    }

    public void handleCancelBtDeviceSelection() {
    }

    public boolean shutdown() {
        return false;
    }

    public void handleAppOnPause(Context pContext) {
    }

    public void handleAppOnResume(Context pContext) {
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {

    }


    public void handleReconnectPeripherals(Boolean forceConnection) {


    }

    /**
     * Returns an empty string by default.
     */
    public String getPairingBarcode() {

        return "";
    }


    public void handleHardwareKeyUp(int nKeyCode) {

    }

    public void handleHardwareKeyDown(int nKeyCode) {

    }

    public boolean findAvailableAddons(PTS_Device pDev) {
        return false;
    }

    public ePTS_PeripheralType getPeripheralType() {
        return this.m_ePeripheralType;
    }

    /**
     * Null JSON leaves every field unchanged, and a missing key keeps its current value. For
     * example, {"enabled":true} sets both enabled flags to true and leaves auto-connect true. A
     * present key with a non-boolean value throws; the exception is logged and the keys after it
     * are skipped.
     */
    protected void _initPeripheralParametersFromJson(JSONObject oJson) {

        if (oJson == null) {
            return;
        }


        try {
            if (oJson.has(PTS_DevicePeripheral.JSON_PROP_PERIPHERAL_ENABLED)) {
                m_bIsEnabledByProjectSettings = m_bIsEnabled = oJson.getBoolean(PTS_DevicePeripheral.JSON_PROP_PERIPHERAL_ENABLED);
            }

            if (oJson.has(PTS_DevicePeripheral.JSON_PROP_PERIPHERAL_AUTOCONNECT)) {
                m_bAutoConnect = oJson.getBoolean(PTS_DevicePeripheral.JSON_PROP_PERIPHERAL_AUTOCONNECT);
            }

            if (oJson.has(PTS_DevicePeripheral.JSON_PROP_PERIPHERAL_KEEPAWAKE)) {
                m_bKeepScreenOnDuringConnection = oJson.getBoolean(PTS_DevicePeripheral.JSON_PROP_PERIPHERAL_KEEPAWAKE);
            }
        } catch (Exception e) {
            Log.d(STR_LOG_TAG, "_initPeripheralParameters: Exception: " + e.getMessage());
        }


    }

    /**
     * The screen setting changes only when keep-awake is configured and a parent is set; the
     * JavaScript event is sent in either case.
     */
    protected void _handleDeviceConnectionChange(Boolean bIsConnected, String sEventType) {

        try {

            if (bIsConnected) {
                if (m_bKeepScreenOnDuringConnection  && m_pParentDevice != null) {
                    m_pParentDevice.keepScreenOn(true);
                }
            } else {

                if (m_bKeepScreenOnDuringConnection && m_pParentDevice != null) {
                    m_pParentDevice.keepScreenOn(false);
                }
            }

            _sendPeripheralConnectionChangeToJS(bIsConnected, sEventType);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Reports sent before the first connection are dropped, and after it every report is sent. For
     * the sequence disconnected, connected, disconnected, only the second and third produce
     * events.
     */
    private void _sendPeripheralConnectionChangeToJS(Boolean bIsConnected, String sEventTyep) {
        // Construct a JSON object that contains the properties of the peripheral device
        JSONObject scannerJson = null;

        try {

            // Once we get set the first time, we're always set
            if (bIsConnected)
                m_bWasEverConnected = true;

            // Bail if we've never been connected yet
            if (!m_bWasEverConnected)
                return;

            // Get a JSON object that describes the scanner
            scannerJson = new JSONObject();
            // The caller supplies the event name, so each subclass chooses which event type
            // JavaScript receives.
            scannerJson.put(PTS_Device.JSON_PROP_EVENT, sEventTyep);
            scannerJson.put(PTS_Device.JSON_PROP_NAME, m_sName);
            scannerJson.put(PTS_Device.JSON_PROP_CONNECTED, bIsConnected);
            // Lets JavaScript know whether this peripheral supports a software-triggered scan.
            scannerJson.put(PTS_Device.JSON_PROP_SOFTSCAN, m_bSoftScanAvailable);

            // Send the data back to Javascript
            PTS_Device.sendJavascript(scannerJson);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
