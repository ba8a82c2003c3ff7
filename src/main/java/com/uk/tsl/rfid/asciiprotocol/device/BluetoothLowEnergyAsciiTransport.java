/*
 * Carries lines of ASCII text to and from one BLE peripheral. Outgoing lines are written to a data
 * characteristic, and incoming notifications on that characteristic are turned into lines for
 * observers. A transport holds either a peripheral or only an address. With a peripheral it starts
 * DISCONNECTED and can connect; with only an address it starts UNDEFINED, and connect refuses
 * until setPeripheral supplies a peripheral. After connect, the peripheral callback asks for an
 * MTU and high priority, then enables notifications, and reports CONNECTED once the peripheral is
 * bonded, bonding first if needed. Received bytes build up in a line buffer that persists between
 * notifications, so a line split over several packets is joined.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.uk.tsl.utils.Observable;
import com.welie.blessed.BluetoothBytesParser;
import com.welie.blessed.BluetoothCentralManager;
import com.welie.blessed.BluetoothPeripheral;
import com.welie.blessed.BluetoothPeripheralCallback;
import com.welie.blessed.BondState;
import com.welie.blessed.ConnectionPriority;
import com.welie.blessed.GattStatus;
import com.welie.blessed.PhyType;
import com.welie.blessed.WriteType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothLowEnergyAsciiTransport implements IAsciiTransport {
    /**
     * Service and characteristic used both for writes and for notifications; the transport manager
     * scans for this service.
     */
    public static final UUID TSL_ASCII2_PROTOCOL_SERVICE = UUID.fromString("221eee3b-1f18-48db-b652-03d8d77354d3");
    public static final UUID TSL_ASCII_DATA_CHARACTERISTIC = UUID.fromString("2325bc49-5233-43e7-9df7-f337958ba063");

    private static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    private static final UUID MANUFACTURER_NAME_CHARACTERISTIC = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    private static final UUID MODEL_NUMBER_CHARACTERISTIC = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");

    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    /**
     * Address reported by id() when no peripheral is set; null while a peripheral is held.
     */
    private String fallbackAddress = "";
    private ConnectionStatus connectionStatusHolder = new ConnectionStatus();
    private Observable<ArrayList<String>> linesReceivedObservable = new Observable<>();
    /**
     * Largest slice that writeLine hands to write; for example, a 400-byte line goes out as writes
     * of 154, 154 and 92 bytes.
     */
    private int maxChunkSize = 154;

    /**
     * Partial line carried between calls to processReceivedBytes, so text arriving over several
     * notifications is joined. It is replaced after each completed line and by resetReceiveState.
     */
    StringBuilder lineBuffer = new StringBuilder();
    /**
     * Previous character appended to the buffer. It is -1 at the start, after a line ends and
     * after an escaped character, and is checked for ESC and CR.
     */
    int lastCharacter = -1;
    /**
     * Set only to ESC in the constructors; the escapeChar > 0 test in processReceivedBytes means a
     * value of 0 turns escape handling off.
     */
    private char escapeChar;

    // These take precedence over the fallback
    private Context context = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice bluetoothDevice = null;
    private BluetoothCentralManager centralManager = null;
    private BluetoothPeripheral peripheral = null;

    /**
     * Callbacks for this peripheral, passed to the central manager in connect. They move the state
     * from CONNECTING to CONNECTED and feed received data into the line parser.
     */
    private final BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {
        @Override
        public void onServicesDiscovered(BluetoothPeripheral peripheral) {
            // Drops any partial line left from an earlier connection before new data can arrive.
            resetReceiveState();
            peripheral.requestMtu(158);
            peripheral.requestConnectionPriority(ConnectionPriority.HIGH);
            // Enabling notifications is the last step; its result arrives in
            // onNotificationStateUpdate, which either reports CONNECTED or starts bonding.
            peripheral.setNotify(TSL_ASCII2_PROTOCOL_SERVICE, TSL_ASCII_DATA_CHARACTERISTIC, true);
        }

    // Only failed writes are logged, with the written bytes as text, the characteristic and the
    // status; successful writes need no action.
    public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {
        String currentThreadName = Thread.currentThread().getName();
        BluetoothBytesParser bleAsciiWriteData = new BluetoothBytesParser(value);

        if (status == GattStatus.SUCCESS) {
            return;
        }

        Log.e("BleAsciiTransport", String.format("ERROR: Failed writing <%s> to <%s> (%s)", bleAsciiWriteData.getStringValue(), characteristic.getUuid(), status));
    }

    @Override
    public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {
        if (status != GattStatus.SUCCESS) {
            return;
        }

        String currentThreadName = Thread.currentThread().getName();
        UUID characteristicUUID = characteristic.getUuid();
        BluetoothBytesParser bleAsciiReadData = new BluetoothBytesParser(value);

        // Only successful updates of the ASCII data characteristic are parsed; updates from any
        // other characteristic are ignored.
        if (characteristicUUID.equals(TSL_ASCII_DATA_CHARACTERISTIC)) {
            processReceivedBytes(value);
            return;
        }
    }

    @Override
    public void onPhyUpdate(BluetoothPeripheral peripheral, PhyType txPhy, PhyType rxPhy, GattStatus status) {
        if (status != GattStatus.SUCCESS) {
            Log.e("BleAsciiTransport", String.format("ERROR: PHY update failed (%s)", status));
        }
    }

    @Override
    public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, GattStatus status) {
        String currentThreadName = Thread.currentThread().getName();
        UUID characteristicUUID = characteristic.getUuid();

        if (status == GattStatus.SUCCESS) {
            boolean isNotifying = peripheral.isNotifying(characteristic);
            if (characteristicUUID.equals(TSL_ASCII_DATA_CHARACTERISTIC)) {
                // An already bonded peripheral is reported CONNECTED at once; otherwise bonding is
                // started, and onBondingSucceeded posts CONNECTED later.
                if (peripheral.getBondState() == BondState.BONDED) {
                    postConnectionState(ConnectionState.CONNECTED);
                } else {
                    peripheral.createBond();
                }
            }
        } else {
            if (characteristicUUID.equals(TSL_ASCII_DATA_CHARACTERISTIC)) {
                // A failed notification setup marks the transport DISCONNECTED directly, not
                // through postConnectionState.
                connectionStatus().setValue(ConnectionState.DISCONNECTED);
            }
        }
    }

    @Override
    public void onBondLost(BluetoothPeripheral peripheral) {
        super.onBondLost(peripheral);
    }

    @Override
    public void onBondingFailed(BluetoothPeripheral peripheral) {
        super.onBondingFailed(peripheral);
    }

    @Override
    public void onBondingStarted(BluetoothPeripheral peripheral) {
        super.onBondingStarted(peripheral);
    }

    @Override
    public void onBondingSucceeded(BluetoothPeripheral peripheral) {
        super.onBondingSucceeded(peripheral);
        postConnectionState(ConnectionState.CONNECTED);
    }

    @Override
    public void onMtuChanged(BluetoothPeripheral peripheral, int mtu, GattStatus status) {
    }
};

    /**
     * Builds a transport around a peripheral found by the manager. It starts DISCONNECTED, so
     * connect can be called at once, and id() reports the peripheral's address.
     */
    public BluetoothLowEnergyAsciiTransport(BluetoothAdapter bluetoothAdapter,
                                            BluetoothCentralManager centralManager,
                                            BluetoothPeripheral peripheral,
                                            Context context) {
        super();
        escapeChar = '\033';

        // Initialize the connection state
        connectionStatus().setValue(ConnectionState.DISCONNECTED);

        // Setup parameters with the device found
        this.bluetoothAdapter = bluetoothAdapter;
        this.centralManager = centralManager;
        this.peripheral = peripheral;
        fallbackAddress = null;
        this.context = context;
    }

    /**
     * Builds an address-only transport in UNDEFINED state; connect returns false until
     * setPeripheral supplies a peripheral and moves the state to DISCONNECTED.
     */
    public BluetoothLowEnergyAsciiTransport(BluetoothAdapter bluetoothAdapter, BluetoothCentralManager centralManager, String address, Context context) {
        super();
        escapeChar = '\033';

        // Initialize the connection state
        connectionStatus().setValue(ConnectionState.UNDEFINED);

        // Setup parameters with the address of the device
        this.bluetoothAdapter = bluetoothAdapter;
        this.centralManager = centralManager;
        peripheral = null;
        fallbackAddress = address;
        this.context = context;
    }

    /**
     * Cancels the connection only for a bonded peripheral. While bonding is in progress, the
     * connection and the state are left as they are. An unbonded peripheral is just marked
     * DISCONNECTED, and nothing happens when no peripheral is held.
     */
    void disconnectIfBonded() {
        synchronized (this) {
            if (peripheral != null) {
                if (peripheral.getBondState() == BondState.BONDED) {
                    synchronized(this) {
                        peripheral.cancelConnection();
                    }
                    connectionStatus().setValue(ConnectionState.DISCONNECTED);
                } else if (peripheral.getBondState() == BondState.BONDING) {
                    // We're bonding... so not going to call disconnect()
                } else {
                    connectionStatus().setValue(ConnectionState.DISCONNECTED);
                }
            }
        }
    }

    /**
     * Accepts only a DISCONNECTED transport, so a second call while CONNECTING or CONNECTED
     * returns false. With no central manager the state stays DISCONNECTED but true is still
     * returned; otherwise the state becomes CONNECTING, and CONNECTED comes later from the
     * callbacks.
     */
    @Override
    public synchronized boolean connect() {
        // Can only connect when unconnected
        if (connectionStatus().value() != ConnectionState.DISCONNECTED) {
            return false;
        }

        if (centralManager == null) {
            connectionStatus().setValue(ConnectionState.DISCONNECTED);
        } else {
            connectionStatus().setValue(ConnectionState.CONNECTING);
            centralManager.connectPeripheral(peripheral, peripheralCallback);
        }
        return true;
    }

    @Override
    public ConnectionStatus connectionStatus() {
        return connectionStatusHolder;
    }

    @Override
    public void disconnect() {
        disconnectIfBonded();
    }

    @Override
    public String getDisplayInfoLine() {
        // With neither a peripheral nor an address this reads "MAC: " with nothing after it.
        return "MAC: " + id();
    }

    @Override
    public String getDisplayName() {
        return peripheral != null ? peripheral.getName() : "Unknown BT Device";
    }

    @Override
    public String id() {
        // Also serves as the key the manager uses to match transports to devices. It falls back to
        // the stored address, then to an empty string.
        if (peripheral == null) {
            return fallbackAddress == null ? "" : fallbackAddress;
        }
        return peripheral.getAddress();
    }

    @Override
    public Observable<ArrayList<String>> linesReceivedEvent() {
        return linesReceivedObservable;
    }

    @Override
    public void writeLine(String line)
    {
        String currentThreadName = Thread.currentThread().getName();
        try {
            // getBytes uses the platform default charset, and no line terminator is added, so the
            // caller must include any CR or LF.
            byte[] lineBytes = line.getBytes();
            // An empty line sends nothing; every chunk except possibly the last is exactly
            // maxChunkSize bytes.
            for (int cursor = 0; cursor < lineBytes.length; ) {
                int length = Math.min(lineBytes.length - cursor, maxChunkSize);
                int limit = cursor + length;
                byte[] lineSection = Arrays.copyOfRange(lineBytes, cursor, limit);
                write(lineSection);
                cursor = limit;
            }
        } catch (Exception e) {
            // A null line ends up here and sets LOST. Exceptions inside write are caught there and
            // set DISCONNECTED instead, and its false result does not stop later chunks.
            Log.e("BleAsciiTransport", "Exception during writeLine", e);
            connectionStatus().setValue(ConnectionState.LOST);
        }
    }

    /**
     * Remove a reference to a peripheral
     */
    public void removePeripheral(BluetoothPeripheral forPeripheral) {
        // Keeps the peripheral's address so id() still matches it; UNDEFINED lets the manager's
        // discovery callback attach a peripheral again.
        peripheral = null;
        fallbackAddress = forPeripheral.getAddress();
        connectionStatus().setValue(ConnectionState.UNDEFINED);
    }

    /**
     * Set a reference to a peripheral
     */
    public void setPeripheral(BluetoothPeripheral forPeripheral) {
        // Leaves address-only mode; DISCONNECTED makes the transport connectable again.
        peripheral = forPeripheral;
        fallbackAddress = null;
        connectionStatus().setValue(ConnectionState.DISCONNECTED);
    }

    @Override
    public TransportType type() {
        return TransportType.BLE;
    }

    /**
     * Looks up the data characteristic on each call and writes with response, so the outcome of
     * each chunk reaches onCharacteristicWrite. A null peripheral throws and is caught here,
     * setting DISCONNECTED and returning false.
     */
    public synchronized boolean write(byte[] bytes) {
        try {
            BluetoothGattCharacteristic characteristic = peripheral.getCharacteristic(TSL_ASCII2_PROTOCOL_SERVICE, TSL_ASCII_DATA_CHARACTERISTIC);
            return peripheral.writeCharacteristic(characteristic, bytes, WriteType.WITH_RESPONSE);
        } catch (Exception e) {
            Log.e("BleAsciiTransport", "Exception during write (BLE)", e);
            connectionStatus().setValue(ConnectionState.DISCONNECTED);
            return false;
        }
    }

    private void postConnectionState(final ConnectionState state) {
        // The state is set on a new single thread, so connection-status observers run off the BLE
        // callback thread and the callback returns without waiting for them.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                connectionStatus().setValue(state);
            }
        });
        // The thread ends once the state is set
        executor.shutdown();
    }

    private void resetReceiveState()
    {
        lineBuffer = new StringBuilder();
        lastCharacter = -1;
    }

    /**
     * Keeps printable characters, CR, LF and ESC, and drops other control bytes. A negative byte
     * casts to a char of at least 0xFF80 and so is kept. Each completed line is sent to observers
     * on its own; for example, "OK\r\n" yields "OK".
     */
    private void processReceivedBytes(byte[] bytes)
    {
        try {
            ArrayList<String> lines = new ArrayList<>();

            for (byte b : bytes) {
                char c = (char) b;

                // Filter out control characters
                if (c >= ' ' || c == '\n' || c == '\r' || c == escapeChar) {

                    // See if the previous character was an escape character if it is defined
                    if (escapeChar > 0 && lastCharacter == escapeChar) {
                        lineBuffer.append(c);
                        lastCharacter = -1;
                    } else {
                        if (c == '\n') {
                            String nextLine;
                            // A CR just before the LF was appended to the buffer, so it is cut off
                            // here. An escaped CR leaves lastCharacter at -1 and stays in the
                            // line.
                            if (lastCharacter == '\r') {
                                nextLine = lineBuffer.substring(0, lineBuffer.length() - 1);
                            } else {
                                nextLine = lineBuffer.substring(0, lineBuffer.length());
                            }
                            lines.add(nextLine);

                            try {
                                linesReceivedObservable.setChanged();
                                linesReceivedObservable.notifyObservers(lines);
                            } catch (Exception e) {
                                Log.e("BleAsciiTransport", "Unhandled Exception:\n" + e.getMessage());
                            }
                            // The same list object is emptied right after notifying, so each
                            // notification carries exactly one line, and an observer that keeps
                            // the list must copy it.
                            lines.clear();

                            lineBuffer = new StringBuilder();
                            lastCharacter = -1;
                        } else {
                            lineBuffer.append(c);
                            lastCharacter = c;
                        }

                    }
                }
            }
        }  catch (Exception e) {
        }
    }
}
