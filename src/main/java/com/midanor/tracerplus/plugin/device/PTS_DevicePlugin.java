/*
 * Routes the web layer's actions to one handset device and its RFID reader, created together when
 * the plug-in loads. The initialize action stores the settings and EPC filter, starts the device
 * and leaves its callback open as the event channel. Most other actions call straight through and
 * answer at once with success or a boolean. Tag reads, writes and locks run on Cordova's thread
 * pool and answer with a JSON object; sign-in and sign-out go to PTS_MsalMgr, which replies
 * itself. Enum arguments arrive as ordinals, so the Java enum orders must match the JavaScript
 * side.
 */
package com.midanor.tracerplus.plugin.device;

import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_ChainwayRfid;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_Rfid;
import com.midanor.tracerplus.security.PTS_MsalMgr;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Cordova plug-in that the web layer calls: it creates the handset device with its RFID
 * reader and hands each action on to them. Tag access runs on Cordova's thread pool; events reach
 * the web layer through the callback of the initialize action.
 */
public class PTS_DevicePlugin extends CordovaPlugin {

    private PTS_Device_Chainway m_pDevice;
    private PTS_DevicePeripheral_ChainwayRfid m_pRfid;
    private PTS_MsalMgr m_pMsalMgr;

    @Override
    protected void pluginInitialize() {
        m_pDevice = new PTS_Device_Chainway(cordova);
        // The reader goes into the device's peripheral list so that device initialize and shutdown
        // also reach it, while the plug-in keeps its own typed reference for the RFID actions.
        m_pRfid = new PTS_DevicePeripheral_ChainwayRfid(m_pDevice);
        m_pDevice.getDevicePeripherals().add(m_pRfid);
        m_pMsalMgr = new PTS_MsalMgr(cordova.getActivity());
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "initialize": {
                // Argument 0 is the settings object and argument 1 the array of EPC prefixes; a
                // missing object leaves the settings null, and a missing array gives an empty
                // filter that passes every tag.
                m_pDevice.setDeviceProperties(args.optJSONObject(0));
                ArrayList<String> arrEpcFilter = new ArrayList<String>();
                JSONArray oEpcFilter = args.optJSONArray(1);
                for (int i = 0; oEpcFilter != null && i < oEpcFilter.length(); i++) {
                    arrEpcFilter.add(oEpcFilter.getString(i));
                }
                m_pDevice.setRfidEpcFilterList(arrEpcFilter);
                m_pDevice.initialize(callbackContext);
                // NO_RESULT with keepCallback answers the call but keeps its callback open, so
                // events the device sends later still reach the same JavaScript handler.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
                return true;
            }
            case "enableBarcodeScanner":
                reply(callbackContext, m_pDevice.enableBarcodeScanner());
                return true;
            case "disableBarcodeScanner":
                reply(callbackContext, m_pDevice.disableBarcodeScanner());
                return true;
            case "isBarcodeScannerEnabled":
                reply(callbackContext, m_pDevice.isBarcodeScannerEnabled());
                return true;
            case "scan":
                m_pDevice.scan();
                callbackContext.success();
                return true;
            case "hardwareKeyDown":
                m_pDevice.handleHardwareKeyDown(args.getInt(0));
                callbackContext.success();
                return true;
            case "hardwareKeyUp":
                m_pDevice.handleHardwareKeyUp(args.getInt(0));
                callbackContext.success();
                return true;
            case "readTag":
            case "writeTag":
            case "lockTag":
                // Tag access blocks while the reader talks to the tag, so it runs off the bridge thread.
                final String sAction = action;
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            _executeTagAccess(sAction, args, callbackContext);
                        }
                        catch (Exception ex) {
                            // Any failure, including a missing argument or an enum index out of
                            // range, ends the call with an error carrying the exception's message.
                            callbackContext.error(ex.getMessage());
                        }
                    }
                });
                return true;
            case "enableRfid":
                // Arguments in order are barcode timeout, RFID timeout, radio power, scan-stop
                // ordinal, session ordinal and the scan-all-banks flag; scan-stop ordinal 1, for
                // example, selects eTagRead. An index outside an enum's range throws out of
                // execute.
                reply(callbackContext, m_pRfid.enable(args.getInt(0), args.getInt(1), args.getInt(2),
                        PTS_DevicePeripheral_Rfid.ePTS_RfidScanStop.values()[args.getInt(3)],
                        PTS_DevicePeripheral_Rfid.ePTS_TagSession.values()[args.getInt(4)], args.getBoolean(5)));
                return true;
            case "enableCollector":
                reply(callbackContext, m_pRfid.enable(PTS_DevicePeripheral.ePTS_DataCollectorType.fromInt(args.getInt(0))));
                return true;
            case "disableCollector":
                reply(callbackContext, m_pRfid.disable(PTS_DevicePeripheral.ePTS_DataCollectorType.fromInt(args.getInt(0))));
                return true;
            case "isCollectorEnabled":
                reply(callbackContext, m_pRfid.getIsEnabled(PTS_DevicePeripheral.ePTS_DataCollectorType.fromInt(args.getInt(0))));
                return true;
            case "setTagMask":
                m_pRfid.setTagMask(args.getString(0));
                callbackContext.success();
                return true;
            case "setRadioPower":
                m_pRfid.setRadioPower(args.getInt(0));
                callbackContext.success();
                return true;
            case "shutdown":
                m_pDevice.shutdown();
                callbackContext.success();
                return true;
            case "msalLogin":
                // The manager sends the reply once sign-in and the profile request are done.
                m_pMsalMgr.login(callbackContext);
                return true;
            case "msalLogout":
                m_pMsalMgr.logout(callbackContext);
                return true;
            default:
                // Returning false tells Cordova the action is unknown.
                return false;
        }
    }

    /**
     * Reads the arguments for the action, calls the reader, and always answers through success
     * with a JSON object whose success field carries the outcome, so JavaScript must check that
     * field rather than rely on the error handler.
     */
    private void _executeTagAccess(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        StringBuilder sData = new StringBuilder();
        StringBuilder sMessage = new StringBuilder();
        boolean bSuccess;

        switch (action) {
            case "readTag":
                // readTag arguments are EPC, bank ordinal, start word and length in words (each -1
                // when absent) and password (empty when absent); the reader appends what it reads
                // to sData.
                bSuccess = m_pRfid.readTag(args.getString(0), PTS_DevicePeripheral_Rfid.ePTS_MemBank.values()[args.getInt(1)],
                        sData, sMessage, args.optInt(2, -1), args.optInt(3, -1), args.optString(4, ""));
                break;
            case "writeTag":
                // writeTag arguments are tag mask, data, bank ordinal, start word, length in words
                // and password, with the same defaults as readTag.
                bSuccess = m_pRfid.writeToTag(args.getString(0), args.getString(1), PTS_DevicePeripheral_Rfid.ePTS_MemBank.values()[args.getInt(2)],
                        sMessage, args.optInt(3, -1), args.optInt(4, -1), args.optString(5, ""));
                break;
            default:
                // Any other action that reaches here is lockTag: tag mask, lock-bank ordinal,
                // lock-type ordinal and password.
                bSuccess = m_pRfid.lockTag(args.getString(0), PTS_DevicePeripheral_Rfid.ePTS_LockBank.values()[args.getInt(1)],
                        PTS_DevicePeripheral_Rfid.ePTS_LockType.values()[args.getInt(2)], args.optString(3, ""), sMessage);
                break;
        }

        JSONObject oResult = new JSONObject();
        oResult.put("success", bSuccess);
        // Only a read carries data; a failed read gives success false, data empty unless the
        // reader filled it, and the reader's message.
        if (action.equals("readTag")) {
            oResult.put("data", sData.toString());
        }
        oResult.put("message", sMessage.toString());
        callbackContext.success(oResult);
    }

    private static void reply(CallbackContext callbackContext, boolean bValue) {
        // Sends the boolean as an OK result, so a false answer still arrives at the success
        // handler.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, bValue));
    }

    @Override
    public void onDestroy() {
        // Stops the peripherals when the web view is destroyed, the same as the shutdown action
        // does.
        m_pDevice.shutdown();
    }
}
