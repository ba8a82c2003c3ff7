/*
 * Adapts a handheld with a built-in decoder from the rscja library to the device layer. It wraps
 * one barcode decoder taken from the library's factory, opens it when the scanner is enabled, and
 * closes it on disable or shutdown. Decoded results arrive on a callback that open() registers;
 * they are packed into a JSON event and pushed to JavaScript through the base class's static
 * sender. Scan requests start the decoder and then defer to the base scan. Hardware key events
 * with codes in a fixed set are relayed to attached peripherals that report an RFID reader.
 */
package com.midanor.tracerplus.plugin.device;

import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.BarcodeFactory;
import com.rscja.deviceapi.entity.BarcodeEntity;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class PTS_Device_Chainway extends PTS_Device {

    /**
     * Value placed under the device-type property of every barcode event this class sends.
     */
    public static String JSON_PROP_DEVICETYPE_CHAINWAY = "CHAINWAY";


    /**
     * Fetched once when the object is built; open, close, startScan and the decode callback all
     * act on this one instance.
     */
    BarcodeDecoder barcodeDecoder = BarcodeFactory.getInstance().getBarcodeDecoder();

    /**
     * True only after enableBarcodeScanner has got past open(); disableBarcodeScanner and a failed
     * open clear it.
     */
    boolean m_bBarcodeScannerEnabled = false;

    public PTS_Device_Chainway(CordovaInterface _cordova) {
        super(_cordova);
    }

    @Override
    public boolean isBarcodeScannerEnabled() {
        return m_bBarcodeScannerEnabled;
    }

    /**
     * The base initialize runs first, then soft scanning is marked available. The result is true
     * unless the try block throws, in which case the exception message goes back through the
     * callback and false is returned.
     */
    @Override
    public boolean initialize(CallbackContext callbackContext) {
        super.initialize(callbackContext);


        boolean bSuccess = true;


        try{

            m_bSoftBarcodeScanAvailable = true;


        }
        catch(Exception ex){

            String sMsg = ex.getMessage();
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, sMsg);
            callbackContext.sendPluginResult(pluginResult);
            bSuccess = false;

        }

        return bSuccess;

    }


    /////////////////////////////////////// BARCODE SCANNER PERIPHERAL //////////////////////////////////////////
    @Override
    public boolean enableBarcodeScanner() {

        boolean bWasSuccessful = false;

        try {

            // The flag is set before open(). If open() throws, the base enable is skipped, the
            // flag is cleared again and false is returned.
            m_bBarcodeScannerEnabled = true;
            open();
            super.enableBarcodeScanner();
            bWasSuccessful = true;
        }
        catch (Exception e){
            m_bBarcodeScannerEnabled = false;

            e.printStackTrace();
        }

        return bWasSuccessful;
    }

    /**
     * The flag is cleared before close(), so it reads disabled even if close() throws. The result
     * is true only when both close() and the base disable complete.
     */
    @Override
    public boolean disableBarcodeScanner() {

        boolean bWasSuccessful = false;

        try {
            m_bBarcodeScannerEnabled = false;

                close();


            super.disableBarcodeScanner();
            bWasSuccessful = true;

        }catch ( Exception ex ){
            ex.printStackTrace();
        }


        return bWasSuccessful;
    }

    /**
     * If close() throws, the base shutdown is not reached; every exception is swallowed here.
     */
    @Override
    public void shutdown() {

        try{
            close();


            super.shutdown();
        }
        catch (Exception ex){
            //Do nothing, we are shutting down
        }
    }


    private void start()
    {
        barcodeDecoder.startScan();

    }


    private void stop()
    {
        barcodeDecoder.stopScan();
    }



    /**
     * The decoder is opened against the Cordova activity before the callback is attached, and each
     * call to open() attaches a new callback object.
     */
    private void open()
    {

        barcodeDecoder.open(getContext().getActivity());
        barcodeDecoder.setDecodeCallback(new BarcodeDecoder.DecodeCallback() {

            @Override
            public void onDecodeComplete(BarcodeEntity barcodeEntity) {
                // result code 1 means a successful decode
                if (barcodeEntity.getResultCode() == 1) {
                    try {
                        // get the scanner's data
                        JSONObject scanEventData = new JSONObject();

                        try {
                            scanEventData.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_BARCODE);
                            scanEventData.put(PTS_Device.JSON_PROP_BARCODETYPE, barcodeEntity.getBarcodeName() );
                            scanEventData.put(PTS_Device.JSON_PROP_EVENTDATA, barcodeEntity.getBarcodeData());
                            scanEventData.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_Device_Chainway.JSON_PROP_DEVICETYPE_CHAINWAY );

                        } catch (JSONException e) {
                            // A failed put drops this scan, so a half-filled event is never sent.
                            return;
                        }

                        // send data back to javascript
                        PTS_Device.sendJavascript(scanEventData);
                    } catch (Exception e) {

                    }
                }
            }
        });


    }

    private void close() {
        barcodeDecoder.close();
    }


    /**
     * A failure to start the decoder is only printed, and the base scan runs either way.
     */
    @Override
    public void scan() {

        try {
            barcodeDecoder.startScan();
        }
        catch (Exception ex){
            System.out.println("TRACERPLUS Chainway Failed to start the barcode scanner: " + ex.getMessage());
        }
        super.scan();
    }

    /**
     * Key codes outside this list fall through and do nothing.
     */
    @Override
    public void handleHardwareKeyDown(int keyCode) {

        // Hardware scan keys are forwarded to the peripherals that have an RFID reader

        switch (keyCode) {
            case 0:
            case 139:
            case 280:
            case 291:
            case 293:
            case 294:
            case 311:
            case 312:
            case 313:
            case 315:
            case 591:
            case 593:
            case 594:
            case 595:
            case 596: {

                // The peripheral list is read on each key event, so peripherals added after
                // initialization are included.
                ArrayList<PTS_DevicePeripheral> arrPeripherals = getDevicePeripherals();
                int nCount = arrPeripherals.size();
                PTS_DevicePeripheral pPeripheral;

                for (int i = 0; i < nCount; i++) {
                    pPeripheral = arrPeripherals.get(i);

                    if (pPeripheral.getDoesHaveRfidReader()) {
                        pPeripheral.handleHardwareKeyDown(keyCode);
                    }
                }
            }
        }

    }

    /**
     * Uses the same code list as key down, so each forwarded press gets a matching release on the
     * same peripherals.
     */
    @Override
    public void handleHardwareKeyUp(int keyCode) {

        // Hardware scan keys are forwarded to the peripherals that have an RFID reader

        switch (keyCode) {
            case 0:
            case 139:
            case 280:
            case 291:
            case 293:
            case 294:
            case 311:
            case 312:
            case 313:
            case 315:
            case 591:
            case 593:
            case 594:
            case 595:
            case 596: {

                ArrayList<PTS_DevicePeripheral> arrPeripherals = getDevicePeripherals();
                int nCount = arrPeripherals.size();
                PTS_DevicePeripheral pPeripheral;

                for (int i = 0; i < nCount; i++) {
                    pPeripheral = arrPeripherals.get(i);

                    if (pPeripheral.getDoesHaveRfidReader()) {
                        pPeripheral.handleHardwareKeyUp(keyCode);
                    }
                }
            }
        }
    }
}
