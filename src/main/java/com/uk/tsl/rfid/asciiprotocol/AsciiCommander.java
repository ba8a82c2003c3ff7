package com.uk.tsl.rfid.asciiprotocol;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.uk.tsl.rfid.asciiprotocol.commands.AbortCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.IAsciiCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.IAsciiCommandExecuting;
import com.uk.tsl.rfid.asciiprotocol.commands.LinkProfileCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.ShowRegionCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.VersionInformationCommand;
import com.uk.tsl.rfid.asciiprotocol.device.ConnectionState;
import com.uk.tsl.rfid.asciiprotocol.device.IAsciiTransport;
import com.uk.tsl.rfid.asciiprotocol.device.Reader;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.IAsciiCommandResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.IResponderChainErrorDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.SynchronousDispatchResponder;
import com.uk.tsl.utils.Observable;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * This class manages the chain of responders and dispatches received lines to them
 */
public class AsciiCommander  implements IAsciiCommandExecuting
{
	/**
	 * Notification key for when the state of the AsciiCommander has changed (e.g. transport connected)
	 */
	public static final String STATE_CHANGED_NOTIFICATION = "TSLAsciiCommanderStateChangedNotification";
	/**
	 * Key to extract the reason from the state changed notification
	 */
	public static final String REASON_KEY = "reason_key";
	private Reader reader;
	private boolean responsive;
	private String lastCommandLine;
	private final Observable stateChanged = new Observable();
	@SuppressWarnings("deprecation")
	private final Handler handler;
	private Context context;
	private boolean sendAbortFirst = true;
	private IResponderChainErrorDelegate errorDelegate = null;
	
    private static AsciiCommander sharedCommander = null;

	public static void createSharedInstance(Context context)
	{
		if (sharedCommander == null)
		{
			// new Handler() binds to the calling thread's Looper, so the first call must come from
			// a thread that has one. Later calls keep the first instance and ignore their context.
			sharedCommander = new AsciiCommander(context, new Handler());
		}
	}
	
	public static AsciiCommander sharedInstance()
	{
    	// Null until createSharedInstance has been called.
    	return sharedCommander;
    }

	@SuppressWarnings("deprecation")
	public AsciiCommander(Context context, Handler handler )
	{
		this.context = context;
		this.handler = handler;
		
		synchronousCommandPending = false;
		responseFinished = false;
		responders = new ArrayList<IAsciiCommandResponder>();
		responderSnapshot = new ArrayList<IAsciiCommandResponder>();
		responderChainDirty = false;
	}

	/**
	 * Attempts to end a pending synchronous command.
	 */
	public void abortSynchronousCommand()
	{
		// Set before taking responseLock. The executing thread's final resetSynchronousResponder
		// sees it and leaves the relay alone, because this method clears the relay itself.
		synchronousAborted = true;
		synchronized (responseLock)
		{
			if (synchronousCommandPending)
			{
				// Marking the response finished and notifying wakes the wait loop in
				// executeWithTimeout, which then leaves without logging a timeout.
				responseFinished = true;
				responseLock.notify();
				synchronousCommandPending = false;
			}
			// Direct the relay to nowhere
			if (synchronousResponder != null)
			{
				// With the relay empty, later lines no longer reach the aborted command's
				// responder, and executeCommand accepts a new synchronous command.
				synchronousResponder.setSynchronousCommandResponder(null);
			}
		}
	}

	/** Lock to access the responderChain.
	 */
	private final Object responderLock = new Object();
	/** True when the reponder chain has changed and needs to be updated
	 */
	private boolean responderChainDirty = false;

	/** The current chain of command responders
	 */
	private ArrayList<IAsciiCommandResponder> responders;
	/** Thread safe copy of the command responder chain
	 */
	private ArrayList<IAsciiCommandResponder> responderSnapshot;

	@Override
	public final void addResponder(IAsciiCommandResponder responder)
	{
	    // Changes only mark the chain dirty. The dispatcher copies it into responderSnapshot
	    // before the next line, so a responder may add or remove responders while handling a line
	    // without disturbing the loop.
	    synchronized (responderLock)
	    {
	    	responders.add(responder);
	    	responderChainDirty = true;
	    }	
	}

	@Override
	public final void addSynchronousResponder()
	{
	    // addResponder takes responderLock again while it is held here; Java monitors are
	    // reentrant, so this nesting does not deadlock.
	    synchronized (responderLock)
	    {
	    	// Only allow one instance of the synchronous responder
	    	if (synchronousResponder == null)
	    	{
	    		synchronousResponder = new SynchronousDispatchResponder();
	    		addResponder(synchronousResponder);
	    	}
	    }	
	}

	@Override
	public final void clearResponders()
	{
	    synchronized (responderLock)
	    {
			responders.clear();
		    // The synchronous responder is forgotten along with the chain, so
		    // addSynchronousResponder will create and add a fresh one.
		    synchronousResponder = null;
			responderChainDirty = true;
	    }	
	}
	
	@Override
	public void executeCommand(IAsciiCommand command)
	{
		if( command == null )
		{
			throw new IllegalArgumentException("command is null");
		}

		// Only one synchronous command at a time. The relay holds the current command's responder,
		// and a second command arriving while it is set is rejected.
		if( command.getSynchronousCommandResponder() != null )
		{
		    synchronized (responderLock)
		    {
		    	if (synchronousResponder == null )
		    	{
					throw new UnsupportedOperationException( "No synchronous command relay in chain" );	    		
		    	}

		    	if (synchronousResponder.getSynchronousCommandResponder() == null )
		    	{
			    	// Direct the relay to the new synchronous command's responder
			    	synchronousResponder.setSynchronousCommandResponder( command.getSynchronousCommandResponder() );
					// Clear the responders status
			    	command.getSynchronousCommandResponder().clearLastResponse();		    		
		    	}
				else
				{
					throw new UnsupportedOperationException( "There is already a synchronous command executing" );
				}	    	
		    }		
		}
		// Actually execute the command
		executeWithTimeout( command, command.getMaxSynchronousWaitTime() );
	}

    public String getCommanderId()
    {
        // The id is the object's default toString, so it differs between commander instances.
        return this.toString();
    }
	
	public String getConnectedDeviceName()
	{
		if (reader == null)
		{
			return "Not connected";
		}
		return reader.getDisplayName();
	}
	
	public ConnectionState getConnectionState()
	{
		if( reader != null )
		{
			IAsciiTransport activeTransport = reader.getActiveTransport();
			if (activeTransport != null )
			{
				return activeTransport.connectionStatus().value();
			}
		}
		
		return ConnectionState.DISCONNECTED;
	}

    public final DeviceProperties getDeviceProperties()
    {
    	if( reader != null && reader.getDeviceProperties() != null )
    	{
    		return reader.getDeviceProperties();
    	}
    	
        // DEVICE_DEFAULTS is one shared instance, and callers test for it with == to tell that no
        // properties have been read.
        return DeviceProperties.DEVICE_DEFAULTS;
    }
        
    /**
     * True when the chain has a synchronous command responder
     */
	public final boolean getHasSynchronousResponder()
	{
		return synchronousResponder != null;
	}
	
	/**
	 * The time of the last activity
	 */
	private Date lastActivityTime = new Date(0);
	
	/**
	 * Get the time of the most recent activity
	 * @return the time of the most recent activity
	 */
	public final Date getLastActivityTime()
	{
		return lastActivityTime;
	}
	
	/**
	 * The last command line sent to the device
	 */
	public final String getLastCommandLine()
	{
		return lastCommandLine;
	}

	public Reader getReader()
	{
		return reader;
	}

	/**
	 * The current chain of responders
	 * @return the responders
	 */
	@Override
  	public final Iterable<IAsciiCommandResponder> getResponderChain()
  	{
  		return responders;
  	}
	
	/**
	 * A synchronous command responder which is present in the responder chain.
	 */
	private SynchronousDispatchResponder synchronousResponder;
	
	/**
	 * True when there is a pending synchronous command
	 */
	private boolean synchronousCommandPending;
	/**
	 * Set to true when a command response has been completed.
	 */
	private boolean responseFinished;

	/**
	 * True when there is a reader and it is connected
	 */
	private boolean isTransportConnected()
	{
		return reader != null && reader.isConnected();
	}
	
	/**
	 * True when there is a device connected and the device properties are set
	 */
	public final boolean isConnected()
	{
		// Stays false until updateDeviceProperties has stored properties. Even a failed read
		// stores DEVICE_DEFAULTS, which is non-null.
		return isTransportConnected() && reader.getDeviceProperties() != null;
	}
	
	/**
	 * True while the last/current command is responding
	 */
	public final boolean isResponsive()
	{
		return responsive;
	}

    /**
     * Process a line received from the device
     * @param line
     * @param index
     * @param more True when there are more lines
     */
    protected void processReceivedLine(String line, int index, boolean more) throws Exception
    {
            try // Anything going wrong here causes the receive task to abort
            {
                // The snapshot is rebuilt only after a chain change. The loop below iterates the
                // copy without holding responderLock.
                if( responderChainDirty )
                {
                    synchronized( responderLock )
                    {
                        responderSnapshot.clear();
                        responderSnapshot.addAll( responders );
                        responderChainDirty = false;
                    }
                }

                for( IAsciiCommandResponder responder : responderSnapshot )
                {
                    boolean handled;
                    try
                    {
                        handled = responder.processReceivedLine( line, more );
                    }
                    catch( Exception e )
                    {
                        Log.e("AsciiCommander", "Exception while processing response line", e);
                        if( errorDelegate != null )
                        {
                            errorDelegate.onError( responder, line, e );
                        }
                        // A responder that throws is treated as having consumed the line, so
                        // responders after it never see that line.
                        handled = true; // Stop processing the line
                    }
                    // Only the synchronous dispatch responder's completion wakes the waiting
                    // command. The responseFinished guard keeps one command from being signalled
                    // twice.
                    if( !responseFinished && responder.isResponseFinished() )
                    {
                        if (responder instanceof SynchronousDispatchResponder)
                        {
                            synchronized (responseLock)
                            {
                                responseFinished = true;
                                responseLock.notify();
                            }
                        }
                    }
                    // The first responder that handles a line ends its dispatch, so order of
                    // addition is order of priority.
                    if( handled )
                    {
                        break;
                    }
            }
            }
            catch( Exception e )
            {
                Log.e("AsciiCommander", "Exception while processing response line", e);
                if( errorDelegate != null )
                {
                    // Failures outside a single responder, such as copying the chain, are reported
                    // with a null responder.
                    errorDelegate.onError( null, line, e );
                }
            }

    }
	
	/**
	 * Dispatches the received lines to the command interpreter
	 */
	protected synchronized void processReceivedLines( Collection<String> lines ) throws Exception
	{
		// Synchronized on the commander, so lines from one batch are never interleaved with
		// another batch.
		int index = 0;
		for (String line : lines)
		{
			boolean more = index + 1 < lines.size();
			processReceivedLine(line, index, more);		    
			++index;
		}
	}

	/**
	 * Observes lines received from the transport and dispatches them to the responder chain
	 */
	private final Observable.Observer linesObserver = new Observable.Observer()
	{
		@Override
		public void update(Observable observable, Object data)
		{
			update( observable, (ArrayList<String>)data );
		}
		
		public void update(Observable observable, ArrayList<String> lines)
		{
			try
			{
				AsciiCommander.this.processReceivedLines(lines);
			}
			catch( Exception e )
			{
				Log.e("AsciiCommander", "Unhandled exception: " + e.getMessage());
			}

			// Updated after every batch, even when dispatch threw. executeWithTimeout reads this
			// time to extend its wait while lines keep arriving.
			setLastActivityTime(new Date());
		}
	};

	/**
	 * Removes a command responder from the chain
	 * @param responder
	 */
	@Override
	public final void removeResponder(IAsciiCommandResponder responder)
	{
	    synchronized (responderLock)
	    {
			responders.remove(responder);
			responderChainDirty = true;
	    }	
	}

	@Override
	public final void removeSynchronousResponder()
	{
		synchronized( responderLock)
		{
			if( synchronousResponder != null )
			{
				removeResponder(synchronousResponder);
				synchronousResponder = null;
			}
		}
	}

	/**
	 * Get the current error delegate 
	 * @return the current error delegate
	 */
	public IResponderChainErrorDelegate responderChainErrorDelegate()
	{
		return errorDelegate;
	}
  
	/**
	 * Send a line of text via the current reader object
	 * @param line
	 */
	public void send( String line )
	{
		if (!isTransportConnected())
		{
			// Lines are never queued. Sending with no connected transport throws.
			throw new UnsupportedOperationException("Reader transport not connected");
		}
		
		// Ensure that there is an end of line
		if(	(line.codePointBefore(line.length()) != '\r')
		&&	(line.codePointBefore(line.length()) != '\n') )
		{
			// Only a line ending in neither CR nor LF gets "\n" appended, e.g. "abc" becomes
			// "abc\n". A null or empty line makes codePointBefore throw first.
			line += "\n";
		}
		reader.getActiveTransport().writeLine(line);
	}
	
	/**
	 * Sets the time of the most recent activity
	 * @param lastActivityTime
	 */
	protected final void setLastActivityTime(Date lastActivityTime)
	{
		this.lastActivityTime = lastActivityTime;
	}
    
	/**
	 * True while the last/current command is responding
	 * @param responsive
	 */
	private void setResponsive(boolean responsive)
	{
		this.responsive = responsive;
	}

	/**
	 * Sets the last command line sent to the device
	 * @param lastCommandLine
	 */
	private void setLastCommandLine(String lastCommandLine)
	{
		this.lastCommandLine = lastCommandLine;
	}

	/**
	 * Sets the reader
	 * @param newReader
	 */
	public void setReader(Reader newReader) 
	{
		Reader oldReader = reader;
		reader = newReader;
		if( oldReader != null )
		{
			oldReader.transportDidChangeEvent().removeObserver(transportObserver);
		}
		if( reader != null )
		{
			reader.transportDidChangeEvent().addObserver(transportObserver);
		}
		// The handler is run directly with the old reader's transport, so swapping readers goes
		// through the same detach and attach path as a transport change on one reader.
		transportObserver.update(reader != null ? reader.transportDidChangeEvent() : null, oldReader == null ? null : oldReader.getActiveTransport());
	}
	
	private final Observable.Observer transportObserver = new Observable.Observer()
	{
		@Override
		public void update(Observable observable, Object data)
		{
			update( observable, (IAsciiTransport)data );
		}
		
    	public void update(Observable observable, IAsciiTransport oldTransport)
    	{
    		if( oldTransport != null )
    		{
    			// Ensure that the command executor is freed so it does not wait  
    			ArrayList<String> lines = new ArrayList<String>();
    			// An error line followed by an empty line is pushed through the chain so a
    			// responder still waiting on the old transport receives a complete response and
    			// finishes.
    			lines.add("ER: 015\n");
    			lines.add("\n");
    			// Inform observers
    			linesObserver.update(null, lines);
    			// Cancel any pending command
    			abortSynchronousCommand();
    			// Detaching both observers stops the old transport from driving this commander
    			// afterwards.
    			oldTransport.connectionStatus().removeObserver(connectionStatusObserver);
    			oldTransport.linesReceivedEvent().removeObserver(linesObserver);
    		}
    		
    		IAsciiTransport newTransport = (reader != null ? reader.getActiveTransport() : null);
    		if( newTransport != null )
    		{
    			newTransport.linesReceivedEvent().addObserver(linesObserver);
    			newTransport.connectionStatus().addObserver(connectionStatusObserver);
    			
    			if (oldTransport == null)
    			{
            		// added a new transport
            		// If there are no device defaults, and the transport is set and connected, execute the necessary device property command  
            	    if(getDeviceProperties() == DeviceProperties.DEVICE_DEFAULTS && newTransport.connectionStatus().value() == ConnectionState.CONNECTED )
            	    {
            	    	updateDeviceProperties();
            	    }
                	
        			broadcastStateChange( "Device arrived" );
    			}
    		}
    		else
    		{
    			// There is no new transport
    			if (oldTransport != null)
        		{
        			broadcastStateChange( "Device disconnected" );
        		}
    		}
    	}
	};
	
	private final Observable.Observer connectionStatusObserver = new Observable.Observer()
	{
		@Override
		public void update(Observable observable, Object data)
		{
			update( observable, (ConnectionState)data );
		}
		
    	public void update(Observable observable, ConnectionState connectionState)
    	{
    		switch(connectionState)
    		{
    		case CONNECTED:
        	    // Only read while still at the shared defaults, so reconnecting with properties
        	    // already stored does not query the device again.
        	    if(getDeviceProperties() == DeviceProperties.DEVICE_DEFAULTS )
        	    {
        	    	updateDeviceProperties();
        	    }
    			broadcastStateChange( "Device connected" );
    			break;
    		case CONNECTING:
    			broadcastStateChange( "Device connecting..." );
    			break;
    		case LOST:
    			broadcastStateChange( "Device lost!" );
    			break;
    		// DISCONNECTED broadcasts nothing here; "Device disconnected" comes from transport
    		// removal instead.
    		default:
    			break;    		    
    		}
    	}
	};
	
	/**
	 *  Used to prevent subsequent commands overlapping while the current command is executing
	 */
	private Object commandLock = new Object();
	/**
	 * True if the synchronous command is aborted
	 */
	private boolean synchronousAborted = false;
	
	/**
	 * Executes a synchronous command with the timeout as an override
	 */
	@SuppressWarnings("deprecation")
	private void executeWithTimeout(IAsciiCommand command, double timeout)
	{
		try
		{
		synchronized( commandLock )
		{			
			// Only a timeout sets this back to false, so one slow command leaves the commander
			// marked unresponsive until the next command starts.
			setResponsive(true);
			
			// The timeout is in seconds and wait takes milliseconds, e.g. 2.5 becomes wait(2500).
			if( timeout <= 0.0001)
			{
				throw new InvalidParameterException("Timeout must be greater than 0.0001s");
			}
			// Rejects a command while an earlier synchronous command is still marked pending.
			if( synchronousCommandPending )
			{
				throw new UnsupportedOperationException( "Already executing a command" );
			}
			synchronousCommandPending = command.getSynchronousCommandResponder() != null;
			// If there is a synchronous responder then we ensure that there is a synchronous dispatching responder
			if( synchronousCommandPending && !getHasSynchronousResponder() )
			{
				Log.e("AsciiCommander", "!!! No synchronous responder in the responder chain !!!");
				throw new UnsupportedOperationException("No synchronous responder in the responder chain");
			}
			synchronousAborted = false;
			// If there is no synchronous responder then the response is immediately complete
			responseFinished = command.getSynchronousCommandResponder() == null;  
			try
			{
				// Lock the responder lock as response lines can arrive as soon as they are transmitted
				synchronized( responseLock )
				{
					setLastCommandLine( command.getCommandLine() );
					send( getLastCommandLine() );
					Date start = new Date();
					boolean timedOut = false;
					// Wait beyond the specified wait time if the time between the last received line and now is less than then wait time
					while( !responseFinished && !timedOut )
					{
						long startTime = System.currentTimeMillis();
						try
						{
							// wait releases responseLock, so the dispatching thread can take it
							// and notify when the response finishes.
							responseLock.wait( (long)(timeout * 1000) );
						}
						catch( InterruptedException e )
						{
							// responseFinished already signaled
						}
						// Only this single wait is measured, e.g. with timeout 5 a wake-up after
						// 5.0 s counts as timed out.
						timedOut = (System.currentTimeMillis() - startTime)/1000.0 >= timeout;					
		            	Date now = new Date();
		    			double elapsedSeconds = (now.getTime() - start.getTime()) / 1000.0;
						// If was not aborted
						if( !responseFinished && timedOut )
						{
							// With timeout 5 and the last line received 2 s ago, the loop waits
							// another full period. A long response therefore outlasts the timeout
							// as long as each gap between lines stays under it.
							if( (now.getTime() - getLastActivityTime().getTime()) / 1000.0 < timeout )
							{
								// Lines are still arriving so keep waiting
								timedOut = false;
								continue;
							}
							Log.e("AsciiCommander", "Command timed out!" + String.format(" (%.2fs)", elapsedSeconds));
						}
					}
					
					if( timedOut )
					{
						setResponsive(false);
					}
				}
			}
			catch( RuntimeException e )
			{
				Log.e("AsciiCommander", "Command failed", e);
				throw e;
			}
        	finally
        	{
        		// Cleared on every exit, including exceptions, so a failed command never blocks
        		// the next one.
        		synchronousCommandPending = false;
        	}
		}
		} catch( RuntimeException e )
        {
        	Log.e("AsciiCommander", "executeCommand failed", e );
            throw e;
        }
    	finally
    	{
    		// Runs on every path, after commandLock has been released.
    		resetSynchronousResponder();
    	}
	}

	/**
	 * Remove the synchronous responder from the relay
	 */
	private void resetSynchronousResponder()
	{
		// Take out of the dispatch chain unless aborted
		if( !synchronousAborted)
		{
	        // When the command was aborted, abortSynchronousCommand has already emptied the relay.
	        synchronized (responderLock)
		    {
		    	if( synchronousResponder != null)
		    	{
		    		synchronousResponder.setSynchronousCommandResponder(null);
		    	}
		    }
		}
	}
	
	/**
	 * Updates the receiver's device properties. This is performed as a synchronous operation.
	 */
    public void updateDeviceProperties()
    {
        // Version, region (including its power parameters) and link profile replies are combined
        // into DeviceProperties.
        VersionInformationCommand info = VersionInformationCommand.synchronousCommand();
        ShowRegionCommand region = ShowRegionCommand.synchronousCommand();
        region.setReadParameters(TriState.YES);
        LinkProfileCommand linkProfile = LinkProfileCommand.synchronousCommand();
        // A synchronous responder is added only if missing, and only that temporary one is removed
        // at the end.
        boolean hadResponder = getHasSynchronousResponder();

        if (!hadResponder)
        {
            addSynchronousResponder();
        }

        AbortCommand abort = AbortCommand.synchronousCommand();
        // Give up trying after the third failure
        int retry = 3;
        boolean disconnected = false;
        // Up to three attempts, 20 ms apart. An abort is sent first unless sendAbortFirst is
        // cleared.
        do
        {
            try
            {
            	if( sendAbortFirst )
            	{
            		executeCommand(abort);
            	}
            	executeCommand(info);
                executeCommand(region);
                executeCommand(linkProfile);
            }
            catch (Exception e)
            {
                // A failure after the transport dropped ends retrying. A failure while still
                // connected leads to another attempt.
                if (!isTransportConnected())
                {
                    if( reader != null )
                    {
                    	reader.setDeviceProperties(DeviceProperties.DEVICE_DEFAULTS);
                    }
                    // No further attempts without a connection
                    disconnected = true;
                }
            }
            finally
            {
    	        // Success of the version command alone decides; DeviceProperties checks the region
    	        // result itself.
    	        if (info.isSuccessful())
    	        {
    	            reader.setDeviceProperties(new DeviceProperties(info, region, linkProfile));
    	            retry = 0;
    	        }
    	        else if (--retry <= 0)
    	        {
                	// After the third failure the defaults are stored, so isConnected reports true
                	// with default properties.
                	reader.setDeviceProperties(DeviceProperties.DEVICE_DEFAULTS);
    	        }
    	        else
    	        {
    	        	try
    	        	{
    		            // Wait for a moment & try again
    	        		Thread.sleep( 20 );
    	        	}
    	        	catch(Exception e)
    	        	{}
    	        }
            }
        }
        while (!disconnected && retry > 0);

        if (!hadResponder)
        {
            removeSynchronousResponder();
        }
    }

	/**
	 * Handles the broadcast of a state change over the local broadcast manager
	 * @param reason
	 */
    private void broadcastStateChange( final String reason )
    {
    	// Use this object's handler to send a single runnable to notify observers of a change
    	if( handler != null )
    	{
	    	// Observers run on the handler's thread rather than the caller's, while the local
	    	// broadcast below is sent even when there is no handler.
	    	handler.post( new Runnable()
	    	{
				@Override
				public void run() 
				{
					stateChanged.setChanged();
					stateChanged.notifyObservers(reason);					
				}
			});
    	}
    	
        Intent intent = new Intent(AsciiCommander.STATE_CHANGED_NOTIFICATION);
        intent.putExtra(AsciiCommander.REASON_KEY, reason );
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    /**
     * Signaled when commander's state has changed in some way (e.g. transport attached)
     * @return the Observable signaled when status changes
     */
    public Observable<String> stateChangedEvent()
    {
    	return stateChanged;
    }

	/**
	 * Set the error delegate
	 * @param delegate the delegate object
	 */
	public void setResponderChainErrorDelegate( IResponderChainErrorDelegate delegate )
	{
		errorDelegate = delegate;
	}

	private Object responseLock = new Object();
}
