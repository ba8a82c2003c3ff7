/*
 * Acts as the base for a handset device driven by the Cordova plug-in: it holds the attached
 * peripherals, the per-type settings and the EPC prefix filter, and owns the single event channel
 * to JavaScript. The plug-in adds peripherals to the list, stores the settings and filter, then
 * calls initialize. Initialize records the callback and wires and initializes each peripheral in
 * list order. From then on, any thread may push events through the static sendJavascript methods,
 * which do nothing until initialize has run. Subclasses override the barcode, scan and
 * hardware-key hooks; shutdown stops the peripherals in the same list order.
 */
package com.midanor.tracerplus.plugin.device;

import android.app.Activity;
import android.view.WindowManager;

import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base device. Keeps the Cordova interface, the attached peripherals, the project settings per
 * peripheral type and the RFID EPC filter list, and sends events to JavaScript over the callback
 * kept from initialize. Every operation is a no-op default that subclasses override.
 */
public class PTS_Device {

    public static String JSON_PROP_EVENT = "event";
    public static String JSON_PROP_EVENTDATA = "data";
    public static String JSON_PROP_DEVICETYPE = "devicetype";
    public static String JSON_PROP_BARCODETYPE = "barcodetype";
    public static String JSON_PROP_NAME = "name";
    public static String JSON_PROP_CONNECTED = "connected";
    public static String JSON_PROP_SOFTSCAN = "softscan";
    public static String JSON_PROP_DATACOLLECTORMODE = "datacollectormode";
    public static String JSON_PROP_RFID_USERMEMBANK = "usermembank";
    public static String JSON_PROP_RFID_RSSI = "rssi";

    public static String JSON_PROP_EVENTTYPE_BARCODE = "barcode";
    public static String JSON_PROP_EVENTTYPE_RFID = "rfid";
    public static String JSON_PROP_EVENTTYPE_TRIGGERPRESS = "triggerpress";
    public static String JSON_PROP_EVENTTYPE_TRIGGERRELEASE = "triggerrelease";

    /**
     * The event channel to JavaScript. Events come from reader threads long after the call that
     * opened the channel returned, so every result keeps the callback.
     */
    private static volatile CallbackContext m_pEventCallbackContext = null;

    private CordovaInterface m_pCordova;

    /**
     * Filled by the caller through getDevicePeripherals before initialize; a peripheral added
     * later is neither given this device as parent nor initialized, though shutdown still reaches
     * it.
     */
    private ArrayList<PTS_DevicePeripheral> m_arrPeripherals = new ArrayList<PTS_DevicePeripheral>();

    /**
     * The settings object from the initialize action, with one child object per peripheral type
     * keyed by the enum constant's name; null until set.
     */
    private JSONObject m_oDeviceProperties = null;

    private List<String> m_arrRfidEpcFilterList = new ArrayList<String>();

    protected boolean m_bSoftBarcodeScanAvailable = false;

    public PTS_Device(CordovaInterface cordova) {
        m_pCordova = cordova;
    }

    public CordovaInterface getContext() {
        return m_pCordova;
    }

    /**
     * Returns the live list rather than a copy, which is how the plug-in attaches its RFID reader.
     */
    public ArrayList<PTS_DevicePeripheral> getDevicePeripherals() {
        return m_arrPeripherals;
    }

    public void setDeviceProperties(JSONObject oDeviceProperties) {
        m_oDeviceProperties = oDeviceProperties;
    }

    /**
     * The settings kept under the peripheral type's name, or null when there are none.
     */
    public JSONObject getJsonPropertiesForDeviceType(PTS_DevicePeripheral.ePTS_PeripheralType eType) {
        if (m_oDeviceProperties == null) {
            return null;
        }
        return m_oDeviceProperties.optJSONObject(eType.name());
    }

    public void setRfidEpcFilterList(List<String> arrEpcPrefixes) {
        // The given list is kept by reference; null becomes an empty list, which lets every tag
        // through.
        m_arrRfidEpcFilterList = (arrEpcPrefixes != null ? arrEpcPrefixes : new ArrayList<String>());
    }

    /**
     * An empty list passes every tag; otherwise the EPC must start with one of the entries,
     * ignoring case.
     */
    public boolean checkRfidEpcFilterList(String sEpc) {
        if (m_arrRfidEpcFilterList.isEmpty()) {
            return true;
        }
        if (sEpc == null) {
            return false;
        }
        for (String sPrefix : m_arrRfidEpcFilterList) {
            // Case-insensitive prefix test: with prefix "e200", EPC "E2001234" passes, while an
            // EPC shorter than the prefix, such as "E2", fails because the compared region runs
            // past its end.
            if (sEpc.regionMatches(true, 0, sPrefix, 0, sPrefix.length())) {
                return true;
            }
        }
        return false;
    }

    public boolean initialize(CallbackContext callbackContext) {
        // Set before the peripherals start, so any event they raise while initializing already
        // reaches JavaScript; because the field is static, a later initialize replaces the channel
        // for every device.
        m_pEventCallbackContext = callbackContext;

        for (PTS_DevicePeripheral pPeripheral : m_arrPeripherals) {
            pPeripheral.setParentDevice(this);
            pPeripheral.initialize(this);
        }
        return true;
    }

    public boolean isBarcodeScannerEnabled() {
        return false;
    }

    public boolean enableBarcodeScanner() {
        return false;
    }

    public boolean disableBarcodeScanner() {
        return false;
    }

    public void scan() {
    }

    public void handleHardwareKeyDown(int keyCode) {
    }

    public void handleHardwareKeyUp(int keyCode) {
    }

    public void shutdown() {
        for (PTS_DevicePeripheral pPeripheral : m_arrPeripherals) {
            pPeripheral.shutdown();
        }
    }

    public void keepScreenOn(final boolean bKeepOn) {
        // Window flags are changed on the UI thread because plug-in calls arrive on another
        // thread; the activity is captured once so the runnable works on that same one.
        final Activity pActivity = m_pCordova.getActivity();
        pActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bKeepOn) {
                    pActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else {
                    pActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    public static void sendJavascript(JSONObject oData) {
        _sendEvent(new PluginResult(PluginResult.Status.OK, oData));
    }

    public static void sendJavascript(JSONArray oData) {
        _sendEvent(new PluginResult(PluginResult.Status.OK, oData));
    }

    private static void _sendEvent(PluginResult pluginResult) {
        // Read once into a local so the null check and the send use the same callback even if
        // initialize swaps it meanwhile; events sent before initialize are dropped.
        CallbackContext callbackContext = m_pEventCallbackContext;
        if (callbackContext == null) {
            return;
        }
        // Without keepCallback, Cordova would close the JavaScript callback after the first event.
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }
}
