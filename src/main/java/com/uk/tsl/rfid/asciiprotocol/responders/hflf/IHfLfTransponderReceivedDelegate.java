package com.uk.tsl.rfid.asciiprotocol.responders.hflf;

/**
 * Receives the HF/LF transponders reported in a reply
 */
public interface IHfLfTransponderReceivedDelegate
{
    /**
     * @param transponder the transponder's data
     * @param moreAvailable true when another transponder follows in the same reply
     */
    void transponderReceived(HfLfTransponderData transponder, boolean moreAvailable);
}
