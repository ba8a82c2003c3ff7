package com.uk.tsl.rfid.asciiprotocol.responders;

/**
 * Receives the transponders reported in a reply
 */
public interface ITransponderReceivedDelegate
{
    /**
     * @param transponder the transponder's data
     * @param moreAvailable true when another transponder follows in the same reply
     */
    void transponderReceived(TransponderData transponder, boolean moreAvailable);
}
