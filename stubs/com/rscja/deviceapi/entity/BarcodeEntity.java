// Stand-in for the handset SDK's decode result (not served by any registry): result code 1 is a
// successful decode.
package com.rscja.deviceapi.entity;

public class BarcodeEntity {

    private final int resultCode;
    private final String barcodeName;
    private final String barcodeData;

    public BarcodeEntity(int resultCode, String barcodeName, String barcodeData) {
        this.resultCode = resultCode;
        this.barcodeName = barcodeName;
        this.barcodeData = barcodeData;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getBarcodeName() {
        return barcodeName;
    }

    public String getBarcodeData() {
        return barcodeData;
    }
}
