/*
 * Sits in the responder chain as a fixed forwarder. Whoever runs a synchronous command sets the
 * target responder before sending it and clears it to null afterwards. All three interface methods
 * go to the current target. With no target, lines are not consumed, isResponseFinished is false
 * and clearing does nothing.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

/**
 * A chain member that relays each line to the responder of the synchronous command being executed,
 * and to nothing while no command is.
 */
public class SynchronousDispatchResponder implements IAsciiCommandResponder
{
    // Set by the executing thread, read by the thread that dispatches received lines
    private volatile IAsciiCommandResponder synchronousCommandResponder;

    public SynchronousDispatchResponder()
    {
    }

    public IAsciiCommandResponder getSynchronousCommandResponder()
    {
        return synchronousCommandResponder;
    }

    /**
     * @param responder the responder to relay to, or null to relay to nothing
     */
    public void setSynchronousCommandResponder(IAsciiCommandResponder responder)
    {
        synchronousCommandResponder = responder;
    }

    @Override
    public boolean processReceivedLine(String line, boolean moreAvailable) throws Exception
    {
        // The volatile field is read once into a local. A concurrent switch to null between the
        // check and the call therefore cannot cause a NullPointerException.
        IAsciiCommandResponder responder = synchronousCommandResponder;
        return responder != null && responder.processReceivedLine(line, moreAvailable);
    }

    @Override
    public boolean isResponseFinished()
    {
        IAsciiCommandResponder responder = synchronousCommandResponder;
        // With no target, the method reports false rather than finished.
        return responder != null && responder.isResponseFinished();
    }

    @Override
    public void clearLastResponse()
    {
        IAsciiCommandResponder responder = synchronousCommandResponder;
        // The same single read guards against the target changing during the call.
        if (responder != null)
        {
            responder.clearLastResponse();
        }
    }
}
