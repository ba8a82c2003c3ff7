package com.uk.tsl.rfid.asciiprotocol.device;

/**
 * A transport whose serial link can be configured
 */
public interface IConfigurableAsciiTransport {

    /**
     * @param baud the new baud rate
     * @return true if the rate was set
     */
    boolean setBaudRate(int baud);
}
