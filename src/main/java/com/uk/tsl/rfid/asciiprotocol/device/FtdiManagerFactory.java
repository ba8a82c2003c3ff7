/*
 * Creates the FTDI manager lazily on first request and then always returns that one instance.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import android.content.Context;

import com.ftdi.j2xx.D2xxManager;

/**
 * Supplies the single FTDI device manager
 */
class FtdiManagerFactory {

    private static D2xxManager manager = null;

    static synchronized D2xxManager getManager(Context context) throws D2xxManager.D2xxException {
        if (manager == null) {
            // If the constructor throws, the field stays null and the next call tries again.
            manager = new D2xxManager(context.getApplicationContext());
        }
        return manager;
    }
}
