// Stand-in for the handset SDK's barcode engine (not served by any registry). The run sets the
// barcode in view with setBarcodeInView; a scan of an open engine decodes it, or reports a failed
// decode when none is in view.
package com.rscja.barcode;

import android.content.Context;

import com.rscja.deviceapi.entity.BarcodeEntity;

public class BarcodeDecoder {

    public interface DecodeCallback {
        void onDecodeComplete(BarcodeEntity barcodeEntity);
    }

    private static String symbologyInView;
    private static String dataInView;

    private boolean open;
    private DecodeCallback callback;

    /** The barcode in front of the engine; a null data means nothing is in view. */
    public static void setBarcodeInView(String symbology, String data) {
        symbologyInView = symbology;
        dataInView = data;
    }

    public boolean open(Context context) {
        open = true;
        return true;
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        callback = decodeCallback;
    }

    public void startScan() {
        if (!open || callback == null) {
            return;
        }
        if (dataInView == null) {
            callback.onDecodeComplete(new BarcodeEntity(0, null, null));
        } else {
            callback.onDecodeComplete(new BarcodeEntity(1, symbologyInView, dataInView));
        }
    }

    public void stopScan() {
    }

    public void close() {
        open = false;
        callback = null;
    }
}
