/*
 * Keeps a daemon thread alive for the length of a location search, sleeping in 100 ms steps until
 * setRunning(false) ends it.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

/**
 * Background worker of a location ("Geiger") search for one tag. The reader reports the
 * proximity values itself; the thread runs from the start of the search until it is stopped.
 */
public class PTS_GeigerThread extends Thread {

    /**
     * Volatile so the loop sees a stop flag set from another thread.
     */
    private volatile boolean m_bRunning = true;

    public PTS_GeigerThread(String sReadableDeviceName, String sTagMask) {
        super("PTS_GeigerThread " + sReadableDeviceName);
        setDaemon(true);
    }

    public void setRunning(boolean bRunning) {
        m_bRunning = bRunning;
        if (!bRunning) {
            // The interrupt wakes the sleep at once, so the loop exits without waiting out the 100
            // ms.
            interrupt();
        }
    }

    @Override
    public void run() {
        while (m_bRunning) {
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException ex) {
                // Stopped by setRunning(false)
            }
        }
    }
}
