/*
 * Groups the USB, Bluetooth and BLE transports that lead to one physical reader, at most one of
 * each, and decides which of them is the active transport. Each transport's connection-status
 * observable feeds a per-type observer, which calls setActiveTransport. That method raises
 * transportDidChangeEvent with the previously active transport as payload. connect(TransportType)
 * records connectingType and resets lastConnectSuccessful, and the observers later clear
 * connectingType or set lastConnectSuccessful when the matching transport reports CONNECTED or
 * DISCONNECTED. A ReaderIdentity holds the id seen on each transport, so isSameReader and
 * mergeReaders can fold two Reader objects for one device into one, preferring whichever holds an
 * active USB link.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import android.util.Log;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.DeviceProperties;
import com.uk.tsl.rfid.asciiprotocol.commands.VersionInformationCommand;
import com.uk.tsl.utils.Observable;
import com.uk.tsl.utils.StringHelper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents a Reader device which can have multiple transports, e.g. BT, USB, BLE
 */
public class Reader implements INamedReader {
	
	/*
	 * Class representing the identity of a reader.
	 */
	static class ReaderIdentity
	{
		/**
		 * Zero means unknown: fillMissingFrom treats 0 as a gap to fill, and parse leaves it at 0
		 * when the first field is not an integer. Null in any id field likewise means that
		 * transport's id is not known.
		 */
		public int version = 0;
		public String bluetoothId = null;
		public String usbId = null;
		public String bleId = null;
		
		ReaderIdentity() {
			super();
		}
		
		/**
		 * Reads the serialize format. A null or empty string leaves every field as it was, while
		 * any other string first resets all four fields, so text that does not match clears a
		 * previously known identity.
		 */
		void parse(String id)
		{
			if( !StringHelper.isNullOrEmpty(id))
			{
				version = 0;
				bluetoothId = null;
				usbId = null;
				bleId = null;
				
				// Work out the id
				final Pattern PATTERN = Pattern.compile("<([^<_>]*)>_<([^<_>]*)>_<([^<_>]*)>_<([^<_>]*)>");
				// Each match overwrites the fields, so if the text holds several groups the last
				// one wins. An id containing '<', '_' or '>' can never match, because each field
				// excludes those characters.
				Matcher matcher = PATTERN.matcher(id);
				while (matcher.find()) {
					try {
						// A non-numeric version is swallowed and stays 0, while the id fields
						// below are still taken from the same match.
						version = Integer.parseInt( matcher.group(1));
					}
					catch (Exception e) {
				    }
					
					// The literal text null is what serialize writes for a null id via %s, so it
					// is mapped back to null; e.g. <2>_<null>_<USB1>_<null> gives version 2, usbId
					// USB1 and the other ids null.
					bluetoothId = "null".equals( matcher.group(2)) ? null : matcher.group(2) ;
					usbId = "null".equals( matcher.group(3)) ? null : matcher.group(3) ;
					bleId = "null".equals( matcher.group(4)) ? null : matcher.group(4) ;
				}
			}
		}
		
		/**
		 * Copies only the gaps: a field already set here is kept even if source differs, and
		 * source is never changed.
		 */
		void fillMissingFrom( ReaderIdentity source) {
			if (version == 0)
				version = source.version;
			if (bluetoothId == null)
				bluetoothId = source.bluetoothId;
			if (usbId == null)
				usbId = source.usbId;
			if (bleId == null)
				bleId = source.bleId;
		}
		ReaderIdentity(String id) {
			super();
			parse(id);
		}
		
		/**
		 * Produces <version>_<bt>_<usb>_<ble>, writing null for unknown ids. Parse turns this back
		 * into the same fields as long as no id contains '<', '_' or '>'.
		 */
		String serialize() {
			return String.format(Constants.COMMAND_LOCALE, "<%d>_<%s>_<%s>_<%s>", version, bluetoothId, usbId, bleId);
		}
		
		/**
		 * Compares only the id slot for the transport's own type. USB ids must match exactly,
		 * Bluetooth and BLE ids ignore letter case, and a transport type outside these three never
		 * matches.
		 */
		boolean matchesTransport(IAsciiTransport transport)
		{
			if (transport == null)
				return false;

			switch (transport.type()) {
			case USB: 
				if( usbId == null)
					return false;
				
				return usbId.equals( transport.id());
				
			case BLUETOOTH:
				if( bluetoothId == null)
					return false;

				return bluetoothId.toUpperCase(Locale.US).equals( transport.id().toUpperCase(Locale.US));
				
			case BLE:
				if( bleId == null)
					return false;

				return bleId.toUpperCase(Locale.US).equals( transport.id().toUpperCase(Locale.US));

			default:
				return false;
			}
		}

		/**
		 * True when at least one transport type has a non-null id on both sides that is equal as
		 * written, case included. All three checks run, and the result only ever turns from false
		 * to true.
		 */
		boolean sharesId( ReaderIdentity identity)
		{
			boolean result = false;
			
			// Check if any of the ID's match
			String compareId = identity.usbId;
			if( usbId != null && compareId != null && usbId.equals( compareId))
				result = true;

			compareId = identity.bluetoothId;
			if( bluetoothId != null && compareId != null && bluetoothId.equals( compareId))
				result = true;
			
			compareId = identity.bleId;
			if( bleId != null && compareId != null && bleId.equals( compareId))
				result = true;
			
			return result;
		}
}
	
	// The cached identity of this reader 
	private ReaderIdentity identity;


	/**
	 * At most one transport per type is held, because addTransport refuses a second one of the
	 * same type. Each held transport has this Reader's matching observer registered on its
	 * connection status until removeTransport takes it out.
	 */
	private IAsciiTransport bluetoothTransport;
	private IAsciiTransport usbTransport;
	private IAsciiTransport bleTransport;
	/**
	 * Set whenever a non-null transport becomes active, and kept after the active transport is
	 * cleared, so it remembers the last link used. removeTransport clears it when a transport of
	 * that type is removed.
	 */
	private TransportType lastTransportType;

	private Observable.Observer btConnectionObserver = new Observable.Observer() {		
		// Acts on the transport's current status, not on the notified state. While a USB
		// transport is present, Bluetooth connecting or disconnecting never changes the active
		// transport. connectingType is cleared only if it was set for Bluetooth.
		public void update(Observable observable, ConnectionState state) {

			try	{
				switch(bluetoothTransport.connectionStatus().value())
				{
					case DISCONNECTED:
						// only clear the active transport when there is no USB transport
						if( usbTransport == null)
						{
							setActiveTransport(null);
						}
						if (connectingType == TransportType.BLUETOOTH) {
							connectingType = TransportType.NOT_SPECIFIED;
						} 
						break;

					case CONNECTING:
						if( usbTransport == null)
						{
							setActiveTransport(bluetoothTransport);
						}
						break;
					
					case CONNECTED:
						lastConnectSuccessful = true;
						if (connectingType == TransportType.BLUETOOTH) {
							connectingType = TransportType.NOT_SPECIFIED;
						} 
						break;
					
					default:
						// No action required
				}
			}
			catch (Exception e)
			{
				Log.e("Reader", String.format(Locale.US, "BT Connection observer exception: %s", e.getMessage()));
			}
		}
		
		// The notification payload is cast to ConnectionState before the try block, so anything
		// else passed to notifyObservers throws out of this observer rather than being logged.
		@Override
		public void update(Observable observable, Object data) {
			update(observable, (ConnectionState) data);
		}
	};

	/**
	 * Handles BLE status the way the Bluetooth observer handles Bluetooth. With no USB transport,
	 * BLE becomes active on CONNECTING and the active transport is cleared on DISCONNECTED, and
	 * only a BLE connect attempt is ended here.
	 */
	private Observable.Observer bleConnectionObserver = new Observable.Observer() {		
		public void update(Observable observable, ConnectionState state) {

			try	{
				switch(bleTransport.connectionStatus().value())
				{
					case DISCONNECTED:
						// only clear the active transport when there is no USB transport
						if( usbTransport == null)
						{
							setActiveTransport(null);
						}
						if (connectingType == TransportType.BLE) {
							connectingType = TransportType.NOT_SPECIFIED;
						} 
						break;

					case CONNECTING:
						if( usbTransport == null)
						{
							setActiveTransport(bleTransport);
						}
						break;
					
					case CONNECTED:
						lastConnectSuccessful = true;
						if (connectingType == TransportType.BLE) {
							connectingType = TransportType.NOT_SPECIFIED;
						} 
						break;
					
					default:
						// No action required
				}
			}
			catch (Exception e)
			{
				Log.e("Reader", String.format(Locale.US, "BT Connection observer exception: %s", e.getMessage()));
			}
		}
		
		@Override
		public void update(Observable observable, Object data) {
			update(observable, (ConnectionState) data);
		}
	};

	/**
	 * USB takes over as active only on CONNECTED, not on CONNECTING as the wireless observers do.
	 * Because the wireless observers never change the active transport while usbTransport is set,
	 * USB keeps priority once present.
	 */
	private Observable.Observer usbConnectionObserver = new Observable.Observer() {		
		public void update(Observable observable, ConnectionState state) {
			try{
				switch(usbTransport.connectionStatus().value())
				{
					case DISCONNECTED:
						IAsciiTransport active = null;
						// On USB loss only a connected Bluetooth transport is taken as the
						// fallback. A connected BLE transport or a Bluetooth transport still
						// connecting is not picked, so the active transport becomes null in those
						// cases.
						if( bluetoothTransport != null )
						{
							if( bluetoothTransport.connectionStatus().value() == ConnectionState.CONNECTED)
							{
								active = bluetoothTransport;
							}
							setActiveTransport(active);
						}
						else
							setActiveTransport(active);
						if (connectingType == TransportType.USB) {
							connectingType = TransportType.NOT_SPECIFIED;
						} 
						break;
				
					case CONNECTED:
						setActiveTransport(usbTransport);
						lastConnectSuccessful = true;
						if (connectingType == TransportType.USB) {
							connectingType = TransportType.NOT_SPECIFIED;
						}
						break;
					
					default:
						// No action required
				}
			}
			catch (Exception e)
			{
				Log.e("Reader", String.format(Locale.US, "USB Connection observer exception: %s", e.getMessage()));
			}
		}
		
		@Override
		public void update(Observable observable, Object data) {
			update(observable, (ConnectionState) data);
		}
	};

	/**
	 * Set by setDeviceProperties. Its information command, when present, is the preferred source
	 * of the serial number and display name.
	 */
	private DeviceProperties deviceProperties = null;
	
	/**
	 * Filled by setSerialNumber before device properties exist, and refreshed from device
	 * properties each time getSerialNumber runs.
	 */
	private String cachedSerialNumber = null; 
	
	/**
	 * NOT_SPECIFIED means no connect is in flight. connect(TransportType) sets this only when the
	 * transport's connect call returns true, and the observer of that same type resets it on
	 * CONNECTED or DISCONNECTED, so isConnecting reports the gap between the two.
	 */
	private TransportType connectingType = TransportType.NOT_SPECIFIED;

	/**
	 * Raised from setActiveTransport with the transport that was active before the change,
	 * possibly null, as payload; observers read getActiveTransport for the new one.
	 */
	private Observable transportDidChange = new Observable<Reader>();
	private Observable devicePropertiesChanged = new Observable<Reader>();
	
	/**
	 * When false, connecting or adding USB first disconnects whichever transport is active and not
	 * disconnected, so only one link is meant to be live at a time.
	 */
	private boolean multipleTransportsAllowed = false;

	/**
	 * Reset to false at the start of each connect(TransportType), and set true by any observer
	 * that sees CONNECTED, including for a connection made without calling connect.
	 */
	private boolean lastConnectSuccessful = false;
	
	public boolean allowMultipleTransports() {
		return multipleTransportsAllowed;
	}
	

	/**
	 * Changed only through setActiveTransport, so every change raises transportDidChange.
	 */
	private IAsciiTransport activeTransport = null;

	
	/**
	 * Tries one transport only, in the order USB, Bluetooth, BLE; if that transport's connect
	 * returns false, the others are not tried. For example, with USB and Bluetooth both present,
	 * only USB is attempted.
	 */
	public synchronized boolean connect() {
		boolean result = false;

		Log.d("Reader", String.format(Locale.US, "Smart Connect: %s", getDisplayName()));

		if( usbTransport != null )
		{
			result = connect( TransportType.USB);
		}
		else if( bluetoothTransport != null )
		{
			result = connect( TransportType.BLUETOOTH);
		}
		else if( bleTransport != null )
		{
			result = connect( TransportType.BLE);
		}
		else
			Log.e("Reader", String.format(Locale.US, "No transports available when connecting: %s", getDisplayName()));

		
		return result;
	}

	public Observable<Reader> devicePropertiesChangedEvent() {
		return devicePropertiesChanged;
	}

	/**
	 * Transports already DISCONNECTED are skipped. The active transport and connectingType are
	 * updated afterwards by the observers, as each transport reports its new status.
	 */
	public void disconnect() {
		// Disconnect transports, but do not clear them from the Device
		
		if( bluetoothTransport != null && bluetoothTransport.connectionStatus().value() != ConnectionState.DISCONNECTED)
		{
			bluetoothTransport.disconnect();
		}
		
		if( bleTransport != null && bleTransport.connectionStatus().value() != ConnectionState.DISCONNECTED)
		{
			bleTransport.disconnect();
		}

		if( usbTransport != null && usbTransport.connectionStatus().value() != ConnectionState.DISCONNECTED)
		{
			usbTransport.disconnect();
		}
	}

	boolean isSameReader(Reader otherReader) {
		
		// Check if we are getting a reference to the same object
		if( this == otherReader)
			return true;

		// Normally the serial numbers will match, but the serial number may not have been fetched yet
		String compareTo = otherReader.getSerialNumber();
		// getSerialNumber also refreshes each reader's cached serial from its device properties as
		// a side effect.
		String serialNumber = getSerialNumber();
		
		// Only when both serials are known do they decide the answer, even if the identities share
		// an id. Otherwise, e.g. when one side has not yet read its serial, the result falls back
		// to shared transport ids, reading this reader's identity field directly, which exists
		// once addTransport has run.
		if( serialNumber != null && compareTo != null)
			return serialNumber.equals( compareTo);
		
		// Check by identity
		return identity.sharesId(otherReader.identity);
	}

	public IAsciiTransport getActiveTransport() {
		return activeTransport;
	}

	public DeviceProperties getDeviceProperties() {
		return deviceProperties;
	}

	/**
	 * Picks the first source available in this order: serial number from device properties, cached
	 * serial, active transport name, then the Bluetooth, BLE and USB transport names, and finally
	 * a fixed default.
	 */
	@Override
	public String getDisplayName() {
		
		if( deviceProperties != null && deviceProperties.getInformationCommand() != null)
			return deviceProperties.getInformationCommand().getSerialNumber();
			
		if( cachedSerialNumber != null)
			return cachedSerialNumber;
		
		if( activeTransport != null)
			return activeTransport.getDisplayName();
		
		if( bluetoothTransport != null)
			return bluetoothTransport.getDisplayName();

		if( bleTransport != null)
			return bleTransport.getDisplayName();

		if( usbTransport != null)
			return usbTransport.getDisplayName();

		return "TSL Reader";
	}

	public TransportType getLastTransportType() {
		return lastTransportType;
	}

	/**
	 * Device properties win over a value given to setSerialNumber: once an information command
	 * exists, its serial overwrites the cache on every call.
	 */
	public String getSerialNumber() {
		// Cache the serial number

		if( deviceProperties != null && deviceProperties.getInformationCommand() != null)
		{
			cachedSerialNumber = deviceProperties.getInformationCommand().getSerialNumber(); 
		}
		
		return cachedSerialNumber;
	}

	/**
	 * Returns null for a type with no held transport and for any other type. A null type cannot be
	 * passed, since a switch on a null enum throws NullPointerException.
	 */
	public IAsciiTransport getTransport(TransportType type) 
	{
		switch (type) {
		case USB: return usbTransport; 
		case BLUETOOTH: return bluetoothTransport;
		case BLE: return bleTransport;
		}
		
		return null;
	}

	/**
	 * Checks the named transport's own status, so it can report a connected transport that is not
	 * the active one when multiple transports are allowed.
	 */
	public boolean hasConnectedTransportOfType(TransportType type) 
	{
		if( type == null)
			return false;
		
		switch (type) {
		case USB: 
			return usbTransport != null && usbTransport.connectionStatus().value() == ConnectionState.CONNECTED; 
				
		case BLUETOOTH:
			return bluetoothTransport != null && bluetoothTransport.connectionStatus().value() == ConnectionState.CONNECTED;
			
		case BLE:
			return bleTransport != null && bleTransport.connectionStatus().value() == ConnectionState.CONNECTED;
		}
		
		return false;
	}
	
	public boolean hasTransportOfType(TransportType type) 
	{
		if( type == null)
			return false;

		switch (type) {
		case USB: 
			return usbTransport != null; 
				
		case BLUETOOTH:
			return bluetoothTransport != null;
			
		case BLE:
			return bleTransport != null;
		}
		
		return false;
	}

	/**
	 * Only the active transport counts; a connected transport that is not active makes this false.
	 */
	public boolean isConnected() {
		return activeTransport != null && activeTransport.connectionStatus().value() == ConnectionState.CONNECTED;
	}
	/**
	 * Flag to indicate a transport is attempting to connect but the reader
	 * connectedEvent has not yet fired
	 * @return true while the transport is actively connecting
	 */
	public boolean isConnecting() {
		return connectingType != TransportType.NOT_SPECIFIED;
	}

	public void setAllowMultipleTransports(boolean multipleTransportsAllowed) 
	{
		this.multipleTransportsAllowed = multipleTransportsAllowed;
		
		// If multiple transports are no longer allowed, disconnect the existing transport if it is not the active transport
		if( multipleTransportsAllowed == false )
		{
			// Only the Bluetooth transport is considered for disconnection here; a non-active BLE
			// or USB transport keeps its connection.
			IAsciiTransport deactivating = null;
			if( bluetoothTransport != null && (activeTransport != bluetoothTransport ) && bluetoothTransport.connectionStatus().value() != ConnectionState.DISCONNECTED)
			{
				deactivating = bluetoothTransport;
			}
			
			if( deactivating != null )
				deactivating.disconnect();
		}
	}

	public void setDeviceProperties(DeviceProperties deviceProperties) {
		
		// Compares by reference, so passing the same object again raises no event, while an equal
		// but distinct object does.
		if( this.deviceProperties == deviceProperties)
			return;

		this.deviceProperties = deviceProperties;
		
		// Record the Bluetooth address from the version information if it is not yet known
		if( identity.bluetoothId == null)
		{
			// Reads through getDeviceProperties, i.e. the object just stored. The address is taken
			// only while the Bluetooth id is unknown, so an id recorded from an added Bluetooth
			// transport is never replaced.
			VersionInformationCommand info = getDeviceProperties().getInformationCommand(); 
			String id = info != null ? info.getBluetoothAddress() : null;
			
			if( id != null )
				identity.bluetoothId = id;
		}
		
		// Observers receive this Reader as the payload.
		devicePropertiesChanged.setChanged();

		devicePropertiesChanged.notifyObservers(this);
	}

	public Observable<IAsciiTransport> transportDidChangeEvent() {
		return transportDidChange;
	}
	
	public boolean wasLastConnectSuccessful() {
		return lastConnectSuccessful;
	}

	// This method will not initiate a change in connected status
	private void setActiveTransport( IAsciiTransport newActiveTransport ) {

		// The old value is kept so it can be sent to observers after activeTransport is replaced.
		IAsciiTransport oldActiveTransport = activeTransport;
		if( newActiveTransport != activeTransport )
		{
			activeTransport = newActiveTransport;
			
			// Clearing the active transport leaves lastTransportType unchanged, so it still names
			// the type that was last active.
			if( activeTransport != null )
			{
				setLastTransportType(activeTransport.type());
			}
			
			transportDidChangeEvent().setChanged();
			transportDidChangeEvent().notifyObservers(oldActiveTransport);
		}
		else if (newActiveTransport != null) {
			// Setting the same non-null transport again only logs; no event is raised.
			Log.d("Reader", String.format(Locale.US, "Setting the same transport twice: %s", newActiveTransport.id()));
		}
	}

	/**
	 * Get the identity for the reader (this will always return an identity object)
	 * @return The current identity for the reader
	 */
	ReaderIdentity getIdentity()
	{
		// Created lazily so addTransport can record ids; the null check in matchesIdentity covers
		// a reader to which no transport was ever added.
		if( identity == null)
			identity = new ReaderIdentity();

		return identity;
	}
	
	/**
	 * Removing a transport detaches its observer and clears the field, but its id stays in the
	 * identity, so matchesIdentity still recognises the same transport if it returns.
	 */
	boolean removeTransport(IAsciiTransport transport) {
		
		if( transport == null)
			return false;
		
		// This runs before the transport is checked to be the one held, so removing an unknown
		// transport of the same type still clears lastTransportType.
		if( getLastTransportType() == transport.type())
			setLastTransportType(null);

		switch (transport.type()) {
		case USB:
			if( usbTransport == transport )
			{
				usbTransport.connectionStatus().removeObserver(usbConnectionObserver);
	
				usbTransport = null;
				
				// As in the USB observer, only a connected Bluetooth transport can take over from
				// a removed active USB transport; otherwise the active transport becomes null.
				if( activeTransport == transport )
				{
					IAsciiTransport active = null;
					if( bluetoothTransport != null )
					{
						if( bluetoothTransport.connectionStatus().value() == ConnectionState.CONNECTED)
						{
							active = bluetoothTransport;
						}
					}
					setActiveTransport(active);
				}
			}
			else
			{
				Log.e("Reader", String.format(Locale.US, "Trying to remove unknown USB transport: %s", transport.id()));
				return false;
			}

			break;
			
		case BLUETOOTH:
			if( bluetoothTransport == transport )
			{
				bluetoothTransport.connectionStatus().removeObserver(btConnectionObserver);
	
				bluetoothTransport = null;
				
				if( activeTransport == transport )
				{
					setActiveTransport(null);
				}
			}
			else
			{
				Log.e("Reader", String.format(Locale.US, "Trying to remove unknown BT transport: %s", transport.id()));
				return false;
			}
			break;

		case BLE:
			if( bleTransport == transport )
			{
				bleTransport.connectionStatus().removeObserver(bleConnectionObserver);
	
				bleTransport = null;
				
				if( activeTransport == transport )
				{
					setActiveTransport(null);
				}
			}
			else
			{
				Log.e("Reader", String.format(Locale.US, "Trying to remove unknown BLE transport: %s", transport.id()));
				return false;
			}
			break;

		default:
			// only USB, BT and BLE transports are expected
			Log.e("Reader", String.format(Locale.US, "removing unknown transport: %s", transport.id()));
			return false;
		}
		
		return true;
	}

	
	/**
	 * Compares ids exactly, case included, against the identity slot for the transport's type.
	 * Unlike ReaderIdentity.matchesTransport, it does not ignore letter case for Bluetooth or BLE.
	 */
	boolean matchesIdentity( IAsciiTransport transport) {

		if( identity == null)
			return false;
		String compareId;
		switch (transport.type()) {
		case USB:
			compareId = identity.usbId;
			if( compareId != null && compareId.equals(transport.id()))
			{
				return true;
			}
			break;

		case BLUETOOTH:
			compareId = identity.bluetoothId;
			if( compareId != null && compareId.equals(transport.id()))
			{
				return true;
			}
			break;

		case BLE:
			compareId = identity.bleId;
			if( compareId != null && compareId.equals(transport.id()))
			{
				return true;
			}
			break;

		default:
			break;
		}

		return false;
	}
	
	@Override
	public String getDisplayInfoLine() {
		
		// Joins the Bluetooth, BLE and USB lines in that order, adding a newline only after text
		// already gathered. For example, Bluetooth A and USB B give A\nB, and no transports give
		// an empty string.
		String info = "";

		if( bluetoothTransport != null)
			info += bluetoothTransport.getDisplayInfoLine();

		if( bleTransport != null)
		{
			if( info.length() != 0)
				info += "\n";
			info += bleTransport.getDisplayInfoLine();
		}
			
		if( usbTransport != null)
		{
			if( info.length() != 0)
				info += "\n";
			info += usbTransport.getDisplayInfoLine();
		}
		
		return info;
	}

	/**
	 * Empty when nothing is active; a type other than the three named ones yields the label with
	 * no suffix.
	 */
	public String getDisplayTransportLine() {
		if( activeTransport != null)
		{
			switch (activeTransport.type()) {
			case USB:
				return "Active over: USB";
			case BLUETOOTH:
				return "Active over: BT";

			case BLE:
				return "Active over: BLE";
			}

			return "Active over: ";
		}
		return "";
	}


	/**
	 * The cached value is replaced by getSerialNumber as soon as device properties carry an
	 * information command.
	 */
	void setSerialNumber( String serialNumber ) {
		// We have seen a serial number but do not yet have device properties established
		
		cachedSerialNumber = serialNumber;
	}

	/**
	 * Accepts one transport per type and writes its id into the identity, replacing any id
	 * recorded before. Returns false for null, for a second transport of a held type, or for an
	 * unknown type.
	 */
	boolean addTransport(IAsciiTransport transport) {
		
		if( transport == null)
			return false;
		
		switch (transport.type()) {
		case USB:
			if( usbTransport != null)
			{
				Log.e("Reader", String.format(Locale.US, "Adding second USB transport: %s", transport.id()));
				return false;
			}
			
			getIdentity().usbId = transport.id();
			transport.connectionStatus().addObserver(usbConnectionObserver);
			usbTransport = transport;

			// Ensure only one connected transport
			if( multipleTransportsAllowed == false && activeTransport != null && activeTransport.connectionStatus().value() != ConnectionState.DISCONNECTED )
			{
				// USB takes precedence: e.g. with a connected Bluetooth transport active and
				// multiple transports disallowed, adding USB disconnects Bluetooth here.
				Log.d("Reader", String.format(Locale.US, "Disconnecting transport (%s): %s", activeTransport.type().name(), activeTransport.id()));
				activeTransport.disconnect();
			}

			// Are we already connected?
			if( transport.connectionStatus().value() != ConnectionState.CONNECTED)
				transport = null;
			
			// Called even when USB is not yet connected, in which case the active transport is set
			// to null; the USB observer sets it once USB reports CONNECTED.
			setActiveTransport( transport);
			
			break;

		case BLUETOOTH:
			if( bluetoothTransport != null)
			{
				Log.e("Reader", String.format(Locale.US, "Adding second BT transport: %s", transport.id()));
				return false;
			}
			
			getIdentity().bluetoothId = transport.id();
			
			bluetoothTransport = transport;
			bluetoothTransport.connectionStatus().addObserver(btConnectionObserver);
			
			// A Bluetooth transport becomes active only if nothing else is, so an active USB link
			// is never displaced. A disconnected one waits for its observer to report CONNECTING.
			if( getActiveTransport() == null && (transport.connectionStatus().value() == ConnectionState.CONNECTED || transport.connectionStatus().value() == ConnectionState.CONNECTING)){
				setActiveTransport(transport);
			}
			
			break;

		case BLE:
			if( bleTransport != null)
			{
				Log.e("Reader", String.format(Locale.US, "Adding second BLE transport: %s", transport.id()));
				return false;
			}
			
			getIdentity().bleId = transport.id();
			
			bleTransport = transport;
			bleTransport.connectionStatus().addObserver(bleConnectionObserver);
			
			// Same rule as for Bluetooth: BLE becomes active here only when no transport is active
			// and BLE is already connecting or connected.
			if( getActiveTransport() == null && (transport.connectionStatus().value() == ConnectionState.CONNECTED || transport.connectionStatus().value() == ConnectionState.CONNECTING)){
				setActiveTransport(transport);
			}
			
			break;

		default:
			// only USB, BT and BLE transports are expected
			Log.e("Reader", String.format(Locale.US, "Adding unknown transport: %s", transport.id()));
			return false;
		}
		
		return true;
		
	}

	/**
	 * Matches by id, not by object, so a distinct transport object with the same id counts. The
	 * comparison is exact, case included.
	 */
	boolean hasTransport(IAsciiTransport transport) 
	{
		if( transport == null)
			return false;

		switch (transport.type()) {
		case USB:
			if( usbTransport != null && usbTransport.id().equals(transport.id()) )
				return true;			
			break;
			
		case BLUETOOTH:
			if( bluetoothTransport != null && bluetoothTransport.id().equals(transport.id()) )
				return true;			
			break;

		case BLE:
			if( bleTransport != null && bleTransport.id().equals(transport.id()) )
				return true;			
			break;

		default:
			break;
		}
		
		return false;
	}


	public boolean connect(TransportType type) {
		// Must have a transport of the requested type
		boolean result = false;

		// Cleared first, so a later true means some observer saw CONNECTED after this call began.
		lastConnectSuccessful = false;
		
		// A null type returns false without logging; a type with no held transport logs a warning
		// and returns false.
		if( type != null && hasTransportOfType(type))
		{
			// Ensure only one connected transport
			if( multipleTransportsAllowed == false && activeTransport != null && activeTransport.connectionStatus().value() != ConnectionState.DISCONNECTED )
			{
				Log.d("Reader", String.format(Locale.US, "Disconnecting (%s): %s", activeTransport.type().name(), getDisplayName()));
				activeTransport.disconnect();
			}
			
			// With multiple transports disallowed, the active transport was disconnected above
			// even if it is the very transport now being connected. Each transport's connect
			// result is passed back as is.
			switch (type) {
			case USB:
				Log.d("Reader", String.format(Locale.US, "Prior to connect: USB transport connection status: %s", usbTransport.connectionStatus().value().name()));
				result = usbTransport.connect(); 
				if( result != true )
				{
					Log.e("Reader", String.format(Locale.US, "Reader already connecting/connected over USB: %s", getDisplayName()));
				}
				break;
				
			case BLUETOOTH:
				Log.d("Reader", String.format(Locale.US, "Prior to connect: BT transport connection status: %s", bluetoothTransport.connectionStatus().value().name()));
				result = bluetoothTransport.connect();
				if(result != true )
				{
					Log.e("Reader", String.format(Locale.US, "Reader already connecting/connected over BT: %s", getDisplayName()));
				}
				break;

			case BLE:
				Log.d("Reader", String.format(Locale.US, "BLE transport connection status: %s", bleTransport.connectionStatus().value().name()));
				result = bleTransport.connect();
				if(result != true )
				{
					Log.e("Reader", String.format(Locale.US, "Reader failed to connect over BLE: %s", getDisplayName()));
				}
				break;

			default:
				result = false;
			}
		}
		else if(type != null)
		{
			Log.w("Reader", String.format(Locale.US, "Transport not available when connecting: %s over %s", getDisplayName(), type.name()));
		}
		
		// Only a successful start records connectingType, so isConnecting stays false after a
		// refused attempt. For example, connect(BLE) returning true sets BLE until the BLE
		// observer sees CONNECTED or DISCONNECTED.
		if( result )
			connectingType = type;
		
		return result;
	}
	
	private void setLastTransportType(TransportType transportType) {
		lastTransportType = transportType;
	}

	/**
	 * Null or empty ids never match. Bluetooth and BLE ids are compared ignoring letter case by
	 * upper-casing both sides, and USB ids exactly; type must not be null because of the switch.
	 */
	boolean isTransportWithId( TransportType type, String id) {
		if( StringHelper.isNullOrEmpty(id)  )
			return false;

		switch (type) {
		case USB:
			if( usbTransport != null && usbTransport.id().equals(id) )
				return true;			
			break;
			
		case BLUETOOTH:
			if( bluetoothTransport != null && bluetoothTransport.id().toUpperCase().equals(id.toUpperCase()) )
				return true;			
			break;

		case BLE:
			if( bleTransport != null && bleTransport.id().toUpperCase().equals( id.toUpperCase()) )
				return true;			
			break;

		default:
			break;
		}
		return false;
	}


	boolean hasAnyTransport() {
		return bluetoothTransport != null || usbTransport != null || bleTransport != null;
	}

	/**
	 * Returns the reader that keeps the transports: the duplicate if its active transport is USB;
	 * otherwise the original if its active transport is USB; otherwise the duplicate if it has any
	 * active transport; and the original if the duplicate has none. For example, with the
	 * duplicate active over BLE and the original active over Bluetooth, the duplicate is kept.
	 */
	static Reader mergeReaders(Reader original, Reader duplicate) {
		
		// Merge the transports between the two readers, preferring the reader with an active USB transport
		Reader result = original;

		if( duplicate.activeTransport != null )
		{
			if( duplicate.activeTransport.type() == TransportType.USB )
			{
				// Merge the original into the duplicate instead
				duplicate.mergeFrom( original);
				result = duplicate;
			}
			else if( original.activeTransport != null && original.activeTransport.type() == TransportType.USB )
			{
				// Merge the duplicate into the original
				result.mergeFrom( duplicate);
			}
			else {
				duplicate.mergeFrom( original);
				result = duplicate;
			}
		}
		else {
			// The duplicate has no active transport so merge it into the original
			original.mergeFrom( duplicate);
		}
		
		return result;

	}
	
	/**
	 * Moves the other reader's transports into this one through addTransport, so their ids are
	 * recorded and the USB rules apply, then detaches them from the other reader with
	 * removeTransport. A type this reader already holds is not taken over, yet the other reader's
	 * transport of that type is still removed, leaving it in neither reader.
	 */
	private void mergeFrom( Reader duplicate ) 
	{
		// These locals shadow the fields and are read before any removal. A null one is passed to
		// addTransport and removeTransport, which both return false for null.
		IAsciiTransport usbTransport = duplicate.usbTransport;
		if( this.usbTransport == null)
			addTransport(usbTransport);
		else
			Log.w("Reader", String.format(Locale.US, "Merge: already have USB transport"));

		IAsciiTransport bluetoothTransport = duplicate.bluetoothTransport;
		if( this.bluetoothTransport == null)
			addTransport(bluetoothTransport);
		else
			Log.d("Reader", String.format(Locale.US, "Merge: already have BT transport"));

		IAsciiTransport bleTransport = duplicate.bleTransport;
		if( this.bleTransport == null)
			addTransport(bleTransport);
		else
			Log.d("Reader", String.format(Locale.US, "Merge: already have BLE transport"));

		// Remove from the duplicate
		duplicate.removeTransport(bleTransport);
		// Removal comes after adding here, so a moved transport briefly carries both readers'
		// observers. Removal also updates the duplicate's active transport and raises its
		// transportDidChange.
		duplicate.removeTransport(usbTransport);

		duplicate.removeTransport(bluetoothTransport);
		duplicate.removeTransport(bleTransport);
	}


}
