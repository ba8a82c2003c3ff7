package com.uk.tsl.rfid.asciiprotocol.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.uk.tsl.utils.Observable;
import com.uk.tsl.utils.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This is a class to maintain a list of attached RFID Reader devices.
 * <p/>
 * ReaderManager enumerates and maintains a list of USB-attached, Bluetooth-paired
 * and Bluetooth Low Energy RFID readers.
 * <p/>
 * Call 'create' before using the shared instance.
 * <p/>
 * A listener may be attached to the observable list via getReaderList()
 * <p/>
 * NOTE: a single Reader may hold multiple transports when this is allowed,
 * and Reader identities are persisted using shared preferences.
 */
public class ReaderManager implements IDynamicDeviceDiscovery {

    private static final String TAG = "ReaderManager";

    /**
     * The intent action for a change to the StateList
     */
    public static final String STATE_CHANGED_NOTIFICATION = "TSLReaderManagerStateChangedNotification";
    /**
     * A read-only key in the intent's extras for the changed ReaderManager
     */
    public static final String READER_KEY = "reader_key";


    /**
     * The single instance
     */
    static private ReaderManager instance;

    /*
     * Support for persisted Readers
     * See Reader.ReaderIdentity
     */
    private static SharedPreferences readerIdPrefs;

    /**
     * Opened alongside the identity preferences in create.
     */
    static private SharedPreferences lastTransportsPrefs;

    /**
     * A mapping from real serial number to persisted identity
     */
    static private Map persistedReaders = new HashMap<>();

    /**
     * Get the single instance of the ReaderManager class
     *
     * @return The instance or null if {@link #create} has not been called
     */
    static public ReaderManager sharedInstance() {
        return instance;
    }

    /**
     * Create the single instance of the ReaderManager class
     * <p>
     * In the event of a failure the reader manager will be missing that discovery mechanism.
     *
     * @param activity The context for the ReaderManager
     */
    static public void create(Context activity) {
        // Only the first call has any effect. Later calls, even with another Context, keep the
        // existing instance and preferences.
        if (instance == null) {
            instance = new ReaderManager(activity);

            // These preferences are assigned only after the constructor returns, so nothing called
            // from the constructor may read them.
            readerIdPrefs = activity.getSharedPreferences("com.uk.tsl.ascii2.sdk.tsl2ids", Context.MODE_PRIVATE);
            lastTransportsPrefs = activity.getSharedPreferences("com.uk.tsl.ascii2.sdk.last_transports", Context.MODE_PRIVATE);
        }
    }

    /**
     * Private constructor
     *
     * @param context The Context for this shared instance
     */
    private ReaderManager(Context context) {
        mContext = context;
        // Check for USB support
        try {
            usbTransportManager = new TransportSettings(mContext);
            // Field initialisers run before this constructor body, so the add/remove observers
            // already exist when they are registered here. If the manager's constructor throws,
            // this registration is skipped, USB support is turned off and the failure is logged.
            setUsbSupportEnabled(true);
        } catch (Exception e) {
            usbSupportEnabled = false;
            Log.e(TAG, String.format(Locale.US, "Constructor failed: %s", e.getMessage()));
        }

        // Check for Bluetooth support
        try {
            bluetoothTransportManager = new BluetoothTransportManager(mContext);
            setBluetoothSupportEnabled(true);
        } catch (Exception e) {
            bluetoothSupportEnabled = false;
            Log.e(TAG, String.format(Locale.US, "Constructor failed: %s", e.getMessage()));
        }
        // Check for Bluetooth Low Energy support
        if (bleSupportEnabled) {
            bleSupportEnabled = createBleTransportManager();
        }
    }

    /**
     * Return the collection of Readers
     *
     * @return The collection
     */
    public ObservableReaderList getReaderList() {
        return readerList;
    }

    /**
     * Get whether Bluetooth Support is enabled
     *
     * @return True the Bluetooth Support is enabled
     */
    public boolean isBluetoothSupportEnabled() {
        return bluetoothSupportEnabled;
    }

    /**
     * Get whether BLE Support is enabled
     *
     * @return True the BLE Support is enabled
     */
    public boolean isBleSupportEnabled() {
        return bleSupportEnabled;
    }

    /**
     * Get whether USB Support is enabled
     *
     * @return True the USB Support is enabled
     */
    public boolean isUsbSupportEnabled() {
        return usbSupportEnabled;
    }

    /**
     * Suspend operations as required
     */
    public void onPause() {
        if (usbSupportEnabled) {
            usbTransportManager.onPause();
        }
        if (bluetoothSupportEnabled) {
            bluetoothTransportManager.onPause();
        }

        if (bleSupportEnabled) {
            bleTransportManager.suspend();
        }
    }

    /**
     * Resume operations as required
     */
    public void onResume() {
        // Clears the pending-resume flag before resuming each enabled transport manager.
        resumePending = false;
        if (usbSupportEnabled) {
            usbTransportManager.onResume();
        }
        if (bluetoothSupportEnabled) {
            bluetoothTransportManager.onResume();
        }

        if (bleSupportEnabled) {
            bleTransportManager.resume();
        }
    }

    /**
     * Return whether the USB transport manager reports that it caused the onPause
     *
     * @return The USB transport manager's answer
     */
    public boolean didCauseOnPause() {
        return usbTransportManager != null && usbTransportManager.didCauseOnPause();
    }

    /**
     * Called when a USB transport is added; the Reader list is updated.
     */
    private Observable.Observer usbAddedObserver = new Observable.Observer() {
        @Override
        public void update(Observable observable, Object data) {
            UsbAsciiTransport transport = (UsbAsciiTransport) data;
            // Observers are attached only to Readers created here, so a Reader never receives them
            // twice from this path.
            Reader reader = findReaderBySerial(transport);
            // addedTransport ends up true when the transport joined a Reader already in the list,
            // which gets an update. It is false when a new Reader was built, which gets an add.
            boolean addedTransport = true;
            if (reader == null) {
                addedTransport = false;
                reader = new Reader();
                reader.setAllowMultipleTransports(allowMultipleTransports());
                reader.setSerialNumber(serialNumberForTransport(transport));
                restorePersistedData(reader);
                observeDeviceProperties(reader);
                observeTransportChanges(reader);

            }

            // The Reader is persisted before observers are notified, so listeners see an identity
            // that already has its version. A failure is logged, and a newly built Reader is then
            // not added to the list.
            try {
                reader.addTransport(transport);
                persistReader(reader);

                // Only USB arrivals connect automatically; the Bluetooth and BLE paths never call
                // connect.
                if (willAutoConnectUsbReaders()) {
                    Log.d(TAG, String.format(Locale.US, "Auto-connecting Reader", reader.getDisplayName()));
                    boolean didStart = reader.connect();
                    Log.d(TAG, String.format(Locale.US, "Connect did start: %s", didStart));
                }

                if (addedTransport) {
                    readerList.updated(reader);
                } else {
                    Log.d(TAG, String.format(Locale.US, "Notify added Reader to (%d) observers", readerList.readerAddedEvent().countObservers()));
                    readerList.add(reader);
                }
            } catch (Exception e) {
                Log.e(TAG, String.format(Locale.US, "Adding USB transport failed: %s", e.getMessage()));
            }
        }
    };

    /**
     * Called when a USB transport is removed; the Reader list is updated.
     */
    private Observable.Observer usbRemovedObserver = new Observable.Observer() {
        @Override
        public void update(Observable observable, Object data) {
            UsbAsciiTransport transport = (UsbAsciiTransport) data;

            // The transport is disconnected before it is detached, while the Reader still holds
            // it. The Reader leaves the list only when its last transport has gone.
            Reader reader = findReaderWithTransport(transport);
            if (reader != null) {
                // Only disconnect if connected
                if (transport.connectionStatus().value() != ConnectionState.DISCONNECTED) {
                    // Disconnect before removing it from the list
                    transport.disconnect();
                }

                reader.removeTransport(transport);

                if (reader.hasAnyTransport()) {
                    readerList.updated(reader);
                } else {
                    readerList.remove(reader);
                }
            } else {
                Log.e(TAG, String.format(Locale.US, "USB transport for an unknown Reader was removed: %s", transport.id()));
            }
        }
    };

    /**
     * Called when a Bluetooth transport is added; the Reader list is updated.
     */
    private Observable.Observer bluetoothAddedObserver = new Observable.Observer() {
        @Override
        public void update(Observable observable, Object obj) {
            BluetoothAsciiTransport transport = (BluetoothAsciiTransport) obj;
            Reader reader = findReaderBySerial(transport);
            boolean addedTransport = true;
            if (reader == null) {
                addedTransport = false;
                reader = new Reader();
                reader.setAllowMultipleTransports(allowMultipleTransports());
                reader.setSerialNumber(serialNumberForTransport(transport));

                // Restore any persisted data

                restorePersistedData(reader);
                observeDeviceProperties(reader);
                observeTransportChanges(reader);
            }

            try {
                reader.addTransport(transport);
                persistReader(reader);

                if (addedTransport) {
                    readerList.updated(reader);
                } else {
                    Log.d(TAG, String.format(Locale.US, "Notify added Reader to (%d) observers", readerList.readerAddedEvent().countObservers()));
                    readerList.add(reader);
                }

            } catch (Exception e) {
                Log.e(TAG, String.format(Locale.US, "Adding BT transport failed: %s", e.getMessage()));
            }
        }
    };

    /**
     * Called when a Bluetooth transport is removed; the Reader list is updated.
     */
    private Observable.Observer bluetoothRemovedObserver = new Observable.Observer() {
        @Override
        public void update(Observable observable, Object obj) {
            BluetoothAsciiTransport transport = (BluetoothAsciiTransport) obj;

            Reader reader = findReaderWithTransport(transport);
            if (reader != null) {
                // Only disconnect if connected
                if (transport.connectionStatus().value() != ConnectionState.DISCONNECTED) {
                    // Disconnect before removing it from the list
                    transport.disconnect();
                }

                reader.removeTransport(transport);

                if (reader.hasAnyTransport()) {
                    readerList.updated(reader);
                } else {
                    readerList.remove(reader);
                }
            } else {
                Log.e(TAG, String.format(Locale.US, "BT transport for an unknown Reader was removed: %s", transport.id()));
            }
        }
    };

    private Observable.Observer bleAddedObserver = new Observable.Observer() {
        @Override
        public void update(Observable observable, Object data) {
            BluetoothLowEnergyAsciiTransport transport = (BluetoothLowEnergyAsciiTransport) data;
            Reader reader = findReaderBySerial(transport);

            boolean addedTransport = true;
            if (reader == null) {
                addedTransport = false;
                reader = new Reader();
                reader.setAllowMultipleTransports(allowMultipleTransports());
                reader.setSerialNumber(serialNumberForTransport(transport));

                // Restore any persisted data

                restorePersistedData(reader);
                observeDeviceProperties(reader);
                observeTransportChanges(reader);
            }

            try {
                reader.addTransport(transport);
                persistReader(reader);

                if (addedTransport) {
                    readerList.updated(reader);
                } else {
                    Log.d(TAG, String.format(Locale.US, "Notify added Reader to (%d) observers", readerList.readerAddedEvent().countObservers()));
                    readerList.add(reader);
                }

            } catch (Exception e) {
                Log.e(TAG, String.format(Locale.US, "Adding BLE transport failed: %s", e.getMessage()));
            }

        }
    };

    private Observable.Observer bleRemovedObserver = new Observable.Observer() {
        @Override
        public void update(Observable observable, Object data) {
            BluetoothLowEnergyAsciiTransport transport = (BluetoothLowEnergyAsciiTransport) data;
            Reader reader = findReaderWithTransport(transport);
            if (reader != null) {
                // Only disconnect if connected
                if (transport.connectionStatus().value() != ConnectionState.DISCONNECTED) {
                    // Disconnect before removing it from the list
                    transport.disconnect();
                }

                reader.removeTransport(transport);

                if (reader.hasAnyTransport()) {
                    readerList.updated(reader);
                } else {
                    readerList.remove(reader);
                }
            } else {
                Log.e(TAG, String.format(Locale.US, "BLE transport for an unknown Reader was removed: %s", transport.id()));
            }
        }
    };


    /**
     * The single instance of the USB Transport manager  {@link com.uk.tsl.rfid.asciiprotocol.device.TransportSettings}
     */
    private TransportSettings usbTransportManager;

    /**
     * The single instance of the Bluetooth Transport manager {@link com.uk.tsl.rfid.asciiprotocol.device.BluetoothTransportManager}
     */
    private BluetoothTransportManager bluetoothTransportManager;

    /**
     * The single instance of the Bluetooth Low Energy Transport manager
     */
    private BluetoothLowEnergyTransportManager bleTransportManager;

    private boolean bluetoothSupportEnabled = true;
    private boolean bleSupportEnabled = false;

    private boolean usbSupportEnabled = true;

    /**
     * The Android Context
     */
    private Context mContext;

    private boolean multipleTransportsAllowed = false;

    private final ObservableReaderList readerList = new ObservableReaderList();
    private boolean resumePending = false;

    private boolean autoConnectUsbReaders = true;

    /**
     * Get whether this ReaderManager will connect to newly arrived USB readers.
     *
     * @return True if this will occur
     */
    public boolean willAutoConnectUsbReaders() {
        return autoConnectUsbReaders;
    }

    /**
     * Set whether this ReaderManager will connect to any newly arrived USB reader.
     *
     * @param autoConnectUsbReaders True if this should occur
     */
    public void setWillAutoConnectUsbReaders(boolean autoConnectUsbReaders) {
        this.autoConnectUsbReaders = autoConnectUsbReaders;
    }

    /**
     * Whether a Reader object will support multiple IAsciiTransports
     *
     * @return True if it is allowed
     */
    public boolean allowMultipleTransports() {
        return multipleTransportsAllowed;
    }

    /**
     * Set whether Readers may have multiple Transports
     *
     * @param allow true if it is allowed
     */
    public void setAllowMultipleTransports(boolean allow) {
        multipleTransportsAllowed = allow;
        // Existing Readers are updated here, and Readers created later read the flag when they are
        // built.
        for (Reader reader : readerList.list()) {
            reader.setAllowMultipleTransports(allowMultipleTransports());
        }
    }

    /**
     * Find an existing Reader for a Transport
     *
     * @param transport The supplied Transport
     * @return An existing Reader that matches this Transport or null if none could be found
     */
    private Reader findReaderBySerial(IAsciiTransport transport) {
        String id = serialNumberForTransport(transport);

        // A Reader matches either on serial number or on persisted identity. A null serial from
        // serialNumberForTransport never equals a Reader's serial, so only the identity test can
        // match in that case.
        for (Reader reader : readerList.list()) {

            // If the serial numbers match then it is the same
            String serialNumber = reader.getSerialNumber();
            if ((serialNumber != null) && serialNumber.equals(id)) {
                return reader; // Found existing Reader
            }

            // If the Reader's identity matches the Transport then it is the same
            if (reader.matchesIdentity(transport)) {
                return reader;
            }
        }
        return null;
    }

    /**
     * Return the serial number corresponding to the identity of the given Transport
     *
     * @param transport The supplied Transport
     * @return the matching serial number or null if not found
     */
    String serialNumberForTransport(IAsciiTransport transport) {
        // Scans every persisted identity and returns the first one that matches; HashMap iteration
        // order is unspecified. Returns null when none match, and the new Reader then has no
        // serial number until its properties arrive.
        for (String serial : (Set<String>) persistedReaders.keySet()) {
            Reader.ReaderIdentity identity = (Reader.ReaderIdentity) persistedReaders.get(serial);
            if (identity.matchesTransport(transport)) {
                return serial;
            }
        }
        return null;
    }


    /**
     * Update the list of USB-attached, Bluetooth-paired and Bluetooth Low Energy readers.
     * <p/>
     * DO NOT CALL THIS EXCEPT FOR AN INITIALISATION
     */

    public void updateList() {
        // Persisted identities are reloaded before enumeration, so the transports it reports can
        // be matched to known serial numbers.
        reloadPersistedData();

        if (usbSupportEnabled) {
            // Add already attached USB Readers
            usbTransportManager.enumerateTransports();
        }

        if (bluetoothSupportEnabled) {
            // Add currently paired Bluetooth Readers
            bluetoothTransportManager.enumerateTransports();
        }

        if (bleSupportEnabled) {
            bleTransportManager.enumerateTransports();
        }
    }

    /**
     * Reload the persisted data, discarding identities that are too old
     */
    void reloadPersistedData() {

        String nextIdKey = "com.uk.tsl.ascii2.sdk.nextid";
        int maxReaders = 128;
        persistedReaders.clear();
        int nextId = readerIdPrefs.getInt(nextIdKey, 1);
        ArrayList<String> toRemove = new ArrayList<String>();

        // Starts again from the stored preferences; any identity put into the in-memory map
        // earlier is discarded first.
        Map <String, String> readers = (Map <String, String>) readerIdPrefs.getAll();
        for (String key : readers.keySet()) {
            // The next-id counter is stored as an int in the same preferences file as the
            // identities. It must be skipped here because reading it as a String would throw
            // ClassCastException.
            if (!nextIdKey.equals(key)) {
                String serialized = readers.get(key);
                Reader.ReaderIdentity identity = new Reader.ReaderIdentity(serialized);
                // Keeps only identities from the newest 128 versions. For example, with nextid at
                // 200, versions 72 to 199 are kept and anything below 72 is queued for removal.
                // This bounds how many Reader identities are kept in preferences.
                if(identity.version >= (nextId - maxReaders)) {
                    persistedReaders.put(key, identity);
                } else {
                    // Add to the removal list
                    toRemove.add(key);
                }
            }
        }

        // If any need to be removed then remove them
        if (!toRemove.isEmpty()) {
            // Stale keys are removed in one editor and one synchronous commit after the scan has
            // finished.
            SharedPreferences.Editor prefsEditor = readerIdPrefs.edit();
            for(String key : toRemove) {
                prefsEditor.remove(key);
            }
            prefsEditor.commit();
        }
    }

    /**
     * Restore the persisted data for the given Reader
     *
     * @param reader The Reader
     * @return False if the Reader is null or has no serial number
     */
    boolean restorePersistedData(Reader reader) {
        if ((reader != null) && !StringHelper.isNullOrEmpty(reader.getSerialNumber())) {
            String serial = reader.getSerialNumber();
            String serialized = readerIdPrefs.getString(serial, null);
            // Values already present on the Reader are kept, and stored values fill only the gaps.
            // The method returns true whenever a serial exists, even if nothing was stored for it.
            if (serialized != null) {
                Reader.ReaderIdentity identity = new Reader.ReaderIdentity(serialized);
                reader.getIdentity().fillMissingFrom(identity);
            }
            return true;
        }
        return false;
    }

    /**
     * Initialises the reader list by removing all entries and re-adding the
     * attached USB devices, paired Bluetooth devices and Bluetooth Low Energy devices.
     */
    public void initialiseList() {

        // Empties the Reader list and each enabled transport collection. updateList then
        // re-enumerates, and the list is rebuilt through the added observers.
        readerList.clearList(false);

        if (usbSupportEnabled) {
            usbTransportManager.clearTransports(false);
        }

        if (bluetoothSupportEnabled) {
            bluetoothTransportManager.clearTransports(false);
        }

        if (bleSupportEnabled) {
            bleTransportManager.clearTransports(false);
        }

        updateList();
    }

    /**
     * Find a Reader that holds a specific transport
     *
     * @param type The required type
     * @param id   The transport's identifier
     * @return The first matching Reader or null if none could be found
     */
    public Reader readerWithTransport(TransportType type, String id) {
        // Returns the first Reader in list order that holds a transport of this type and id.
        for (Reader device : readerList.list()) {
            if (device.isTransportWithId(type, id)) {
                return device;
            }
        }

        return null;
    }


    /**
     * Find the Reader for the given Ascii Transport
     *
     * @param transport The Transport
     * @return The reader, else null
     */
    private Reader findReaderWithTransport(IAsciiTransport transport) {
        for (Reader reader : readerList.list()) {
            if (reader.hasTransport(transport)) {
                return reader;
            }
        }

        return null;
    }

    private void observeTransportChanges(final Reader reader) {
        // This observer only logs the active transport type; it changes no state.
        Observable.Observer transportDidChange = new Observable.Observer() {
            @Override
            public void update(Observable observable, Object data) {
                IAsciiTransport transport = (IAsciiTransport) data;
                IAsciiTransport lastTransport = reader.getActiveTransport();
                if (lastTransport != null) {

                    Log.d(TAG, "Last Transport modified: " + lastTransport.type().name());

                }
            }
        };
        reader.transportDidChangeEvent().addObserver(transportDidChange);
    }

    private void persistReader(Reader reader) {
        final String NextKey = "com.uk.tsl.ascii2.sdk.nextid";
        // Persist the Reader for later restoration
        if (reader.getSerialNumber() != null) {
            SharedPreferences.Editor prefsEditor = readerIdPrefs.edit();
            // A version of 0 means no id has been assigned yet. The next id is taken and the
            // counter advanced in the same commit. For example, if nextid is 5, this Reader gets
            // version 5 and 6 is stored. The version is assigned once and is not refreshed on
            // later saves.
            if (reader.getIdentity().version == 0) {
                int version = readerIdPrefs.getInt(NextKey, 1);
                reader.getIdentity().version = version;
                prefsEditor.putInt(NextKey, version+1);
            }
            String serialized = reader.getIdentity().serialize();
            prefsEditor.putString(reader.getSerialNumber(), serialized);
            prefsEditor.commit();
            // Keeps the in-memory map in step with preferences, so serialNumberForTransport can
            // match this Reader's transports without a reload.
            persistedReaders.put(reader.getSerialNumber(), reader.getIdentity());
        }
    }


    /**
     * Observe when a Reader device has its DeviceProperties updated
     * Used to assess whether the new properties reference a previously-known Reader
     *
     * @param newReader The Reader to observe
     */
    private void observeDeviceProperties(Reader newReader) {
        Observable.Observer devicePropertiesChanged = new Observable.Observer() {

            @Override
            public void update(Observable observable, Object data) {
                Reader reader = (Reader) data;
                Log.d(TAG, String.format(Locale.US, "DeviceProperties changed for : %s", reader.getDisplayName()));
                String serial = reader.getSerialNumber();
                if (serial != null) {
                    // Reaching here means the new properties revealed a serial number. This checks
                    // whether another listed Reader is the same physical device reached over a
                    // different transport.
                    Reader dup = findDuplicateReader(reader);
                    if (dup != null) {
                        Log.d(TAG, String.format(Locale.US, "Same as known Reader: %s, %s", dup.getDisplayName(), dup.getDisplayInfoLine()));

                        Reader merged = Reader.mergeReaders(reader, dup);

                        // Remove the unused device
                        Reader unused = (reader == merged)
                                ? dup
                                : reader;
                        // Exactly one of the pair survives. Whichever Reader mergeReaders did not
                        // return is dropped from the list, and the survivor is persisted under its
                        // serial.
                        readerList.remove(unused);

                        // Update the definitive version
                        persistReader(merged);

                    } else {
                        // This reader does not duplicate a known one
                        Log.d(TAG, String.format(Locale.US, "New Reader: %s", reader.getDisplayName()));


                        // For a Reader not seen before, stored values fill only the gaps in its
                        // identity, and the result is written back.
                        restorePersistedData(reader);
                        persistReader(reader);
                    }
                }
            }
        };
        newReader.devicePropertiesChangedEvent().addObserver(devicePropertiesChanged);
    }


    /**
     * Find a Reader in the current list that is a duplicate (i.e. different transports but same physical Reader)
     *
     * @param matcher The supplied Reader
     * @return A matching Reader or null if none could be found
     */
    private Reader findDuplicateReader(Reader matcher) {
        for (Reader reader : readerList.list()) {
            // Skips the matcher itself by reference; otherwise every Reader would count as its own
            // duplicate.
            if (reader != matcher) {
                if (reader.isSameReader(matcher)) {
                    return reader;
                }
            }
        }
        return null;
    }


    /**
     * Used only for testing to fill the preferences to test rollover of the Reader ids
     */
    public void testFillPersistedData() {
        final String Prefix = "com.uk.tsl.ascii2.sdk.tsl2ids";

        SharedPreferences.Editor prefsEditor = mContext.getSharedPreferences(Prefix, Context.MODE_PRIVATE).edit();

        int maxReaders = 128;
        // Writes enough entries to push the oldest past the 128-version window. The count of
        // existing keys includes the nextid entry. For example, with empty preferences, 129
        // identities get versions 1 to 129 and nextid becomes 130. The reload then drops version
        // 1.
        int toCreate = maxReaders + 1;

        int current = readerIdPrefs.getAll().keySet().size();
        int remaining = toCreate - current;
        int version = readerIdPrefs.getInt("com.uk.tsl.ascii2.sdk.nextid", 1);

        for (int i = 0; i < remaining; ++i) {
            // Serials in the form 9999-000000 upwards, each with a matching six-digit field in its
            // serialized identity.
            String serial = String.format("9999-%06d", i);
            String btAddress = "null";
            String usbDeviceId = "null";
            String serialized = String.format("<%d>_<%s>_<%06d>_<%s>", version, btAddress, i, usbDeviceId);

            Reader.ReaderIdentity identity = new Reader.ReaderIdentity(serialized);
            persistedReaders.put(serial, identity);

            prefsEditor.putString(serial, serialized);
            ++version;
        }
        prefsEditor.putInt("com.uk.tsl.ascii2.sdk.nextid", version);
        prefsEditor.commit();

        reloadPersistedData();
    }

    @Override
    public boolean startDiscovery() {
        // Discovery applies to BLE only. The method returns false without side effects when BLE
        // support is off.
        if (bleSupportEnabled) {
            bleTransportManager.startDiscovery();
            return true;
        }
        return false;
    }

    @Override
    public boolean stopDiscovery() {
        if (bleSupportEnabled) {
            bleTransportManager.stopDiscovery();
            return true;
        }
        return false;
    }

    boolean createBleTransportManager() {
        // Idempotent: an existing manager is reused rather than replaced.
        if (bleTransportManager != null) {
            return true;
        }
        try {
            bleTransportManager = new BluetoothLowEnergyTransportManager(mContext);
            return true;
        } catch (Exception e) {
            Log.e(TAG, String.format(Locale.US, "Could not create BluetoothLowEnergyTransportManager: %s", e.getMessage()));
            return false;
        }
    }

    /**
     * Set whether Bluetooth support should be used
     *
     * @param enabled True to use Bluetooth support
     */
    public void setBluetoothSupportEnabled(boolean enabled) {
        bluetoothSupportEnabled = enabled;
        // Requires the Bluetooth manager to exist. The constructor calls this only after creating
        // it successfully.
        if (enabled) {
            bluetoothTransportManager.getTransports().addedEvent().addObserver(bluetoothAddedObserver);
            bluetoothTransportManager.getTransports().removedEvent().addObserver(bluetoothRemovedObserver);
        } else {
            bluetoothTransportManager.getTransports().addedEvent().removeObserver(bluetoothAddedObserver);
            bluetoothTransportManager.getTransports().removedEvent().removeObserver(bluetoothRemovedObserver);
        }
    }

    /**
     * Set whether Bluetooth Low Energy support should be used
     *
     * @param enabled True to use Bluetooth Low Energy support
     */
    public void setBleSupportEnabled(boolean enabled) {
        if (enabled) {
            if (bleTransportManager == null) {
                // If the BLE manager cannot be created, the request falls back to disabled.
                enabled = createBleTransportManager();
            }
        }
        bleSupportEnabled = enabled;
        // Observers are attached or detached only when a BLE manager exists, so disabling before
        // creation changes only the flag.
        if (bleTransportManager != null) {
            if (enabled) {
                bleTransportManager.getTransports().addedEvent().addObserver(bleAddedObserver);
                bleTransportManager.getTransports().removedEvent().addObserver(bleRemovedObserver);
            } else {
                bleTransportManager.getTransports().addedEvent().removeObserver(bleAddedObserver);
                bleTransportManager.getTransports().removedEvent().removeObserver(bleRemovedObserver);
            }
        }

    }

    /**
     * Set whether USB support should be used
     *
     * @param enabled True to use USB support
     */
    public void setUsbSupportEnabled(boolean enabled) {
        usbSupportEnabled = enabled;
        if (enabled) {
            usbTransportManager.getTransports().addedEvent().addObserver(usbAddedObserver);
            usbTransportManager.getTransports().removedEvent().addObserver(usbRemovedObserver);
        } else {
            usbTransportManager.getTransports().addedEvent().removeObserver(usbAddedObserver);
            usbTransportManager.getTransports().removedEvent().removeObserver(usbRemovedObserver);
        }
    }
}
