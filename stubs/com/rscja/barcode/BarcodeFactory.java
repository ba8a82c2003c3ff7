// Stand-in for the handset SDK's barcode factory (not served by any registry): hands out the one
// barcode engine of the handset.
package com.rscja.barcode;

public class BarcodeFactory {

    private static final BarcodeFactory INSTANCE = new BarcodeFactory();

    private final BarcodeDecoder decoder = new BarcodeDecoder();

    public static BarcodeFactory getInstance() {
        return INSTANCE;
    }

    public BarcodeDecoder getBarcodeDecoder() {
        return decoder;
    }
}
