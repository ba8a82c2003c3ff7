/*
 * Discovers BLE readers that advertise the ASCII protocol service and keeps one transport per
 * device address in an observable list. A dedicated looper thread owns the central manager and its
 * callbacks. Scan results and connection events arrive on that thread, and each creates, updates
 * or changes the state of the transport found by its address. enumerateTransports adds bonded
 * devices by name, on the caller's thread. startDiscovery and stopDiscovery record whether
 * scanning is wanted, so suspend and resume can pause and restart it. The constructor blocks until
 * the thread has created the central manager.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.welie.blessed.BluetoothCentralManager;
import com.welie.blessed.BluetoothCentralManagerCallback;
import com.welie.blessed.BluetoothPeripheral;
import com.welie.blessed.BondState;
import com.welie.blessed.HciStatus;
import com.welie.blessed.ScanFailure;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class BluetoothLowEnergyTransportManager implements IDynamicDeviceDiscovery {
    /**
     * Scans are filtered to this one service, so only peripherals advertising it reach
     * onDiscoveredPeripheral.
     */
    private static final UUID[] scanServiceUuids = { BluetoothLowEnergyAsciiTransport.TSL_ASCII2_PROTOCOL_SERVICE };

    /**
     * Transports are matched by id(). Both adding paths look the address up again under the
     * manager's lock before adding, so each address gets at most one transport.
     */
    private ObservableList<BluetoothLowEnergyAsciiTransport> transports = new ObservableList<>();
    private Context context;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Set by startDiscovery and cleared by stopDiscovery; suspend and resume act only while it is
     * true.
     */
    private boolean discoveryRequested = false;
    public CentralManagerThread mManagerThread = null;

    class CentralManagerThread extends Thread {
        private BluetoothCentralManager centralManager = null;
        private Handler handler = null;
        /**
         * Written by the manager thread and polled by the constructor on another thread; it
         * becomes true only after centralManager exists.
         */
        private volatile boolean started = false;

        private final BluetoothCentralManagerCallback callback = new BluetoothCentralManagerCallback() {
            @Override
            public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
                String address = peripheral.getAddress();

                BluetoothLowEnergyAsciiTransport transport = findTransportByAddress(address);
                if( transport != null ) {
                    if( transport.connectionStatus().value() != ConnectionState.UNDEFINED ) {
                        return;
                    }
                }
                addOrUpdateTransport(context, peripheral);
            }

            @Override
            public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
                Log.i("TSLBleTransportManager", String.format("connected to '%s' (BLE)", peripheral.getName()));
                BluetoothLowEnergyAsciiTransport transport = findTransportByAddress(peripheral.getAddress());
                // The state stays CONNECTING here; CONNECTED comes later from the transport's own
                // notification and bonding callbacks.
                setTransportState(transport, ConnectionState.CONNECTING);
            }

            @Override
            public void onConnectionFailed(BluetoothPeripheral peripheral, HciStatus status) {
                Log.e("TSLBleTransportManager", String.format("connection '%s' failed with status %s (BLE)", peripheral.getName(), status));
                // A failure for an unbonded peripheral leaves the transport in the state connect
                // gave it, CONNECTING.
                BluetoothLowEnergyAsciiTransport transport = findTransportByAddress(peripheral.getAddress());

                // Only a bonded peripheral is reported as disconnected
                if (peripheral.getBondState() == BondState.BONDED) {
                    setTransportState(transport, ConnectionState.DISCONNECTED);
                }
            }

            @Override
            public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, HciStatus status) {
                Log.i("TSLBleTransportManager", String.format("disconnected '%s' with status %s (BLE)", peripheral.getName(), status));
                BluetoothLowEnergyAsciiTransport transport = findTransportByAddress(peripheral.getAddress());
                // Observers first see LOST, then a modified notice, and then DISCONNECTED, the
                // only state from which connect will start again.
                setTransportState(transport, ConnectionState.LOST);
                markTransportDisconnected(context, peripheral);
                setTransportState(transport, ConnectionState.DISCONNECTED);
            }

            @Override
            public void onBluetoothAdapterStateChanged(int state) {
                Log.i("TSLBleTransportManager", String.format("bluetooth adapter changed state to %d", state));
                if (state == BluetoothAdapter.STATE_ON) {
                    centralManager.startPairingPopupHack();
                }
            }

            @Override
            public void onScanFailed(ScanFailure scanFailure) {
                Log.i("TSLBleTransportManager", String.format("scanning failed with error %s", scanFailure));
            }
        };

        public CentralManagerThread() {
            super();

            this.setName("BLETransportManager");
        }

        @Override
        public void run() {
            super.run();

            String currentThreadName = Thread.currentThread().getName();

            // The central manager is given a handler on this thread's looper, and Looper.loop then
            // blocks this thread while it serves that looper.
            Looper.prepare();

            handler = new Handler(Looper.myLooper());
            centralManager = new BluetoothCentralManager(context, callback, handler);

            // Set only after centralManager is assigned, so once the constructor's wait ends with
            // started true, scans can use it.
            started = true;
            Looper.loop();
        }

        /**
         * Changes no state; it only tells modified-event observers about the transport with this
         * address, if there is one.
         */
        private void markTransportDisconnected(Context context, BluetoothPeripheral peripheral) {
            String newAddr = peripheral.getAddress();
            BluetoothLowEnergyAsciiTransport existingTransport = findTransportByAddress(newAddr);
            if (existingTransport != null) {
                Log.i("TSLBleTransportManager", String.format(Locale.US, "Disconnecting transport: %s", existingTransport.id()));
                transports.modified(existingTransport);
                transports.modifiedEvent().notifyObservers(existingTransport);
                Log.i("TSLBleTransportManager", String.format(Locale.US, "Disconnected transport: %s", existingTransport.id()));
            }
        }

        private void addOrUpdateTransport(Context context, BluetoothPeripheral peripheral) {
            // The manager's lock, as in addTransportForDevice, so both add to the list in turn
            synchronized (BluetoothLowEnergyTransportManager.this) {

                String newAddr = peripheral.getAddress();
                BluetoothLowEnergyAsciiTransport existingTransport = findTransportByAddress(newAddr);
                if (existingTransport == null) {
                    try {
                        // A transport built from a peripheral starts DISCONNECTED.
                        BluetoothLowEnergyAsciiTransport transport = new BluetoothLowEnergyAsciiTransport(bluetoothAdapter, centralManager, peripheral, context);

                        transports.add(transport);
                        transports.addedEvent().notifyObservers(transport);
                    } catch(Exception ex) {
                        // If construction throws, the address stays without a transport, and a
                        // later scan result tries again.
                        Log.e("TSLBleTransportManager", String.format(Locale.US, "Unable to create transport: %s", newAddr), ex);
                    }
                } else {
                    // setPeripheral clears the stored address and sets DISCONNECTED.
                    existingTransport.setPeripheral(peripheral);
                    transports.modified(existingTransport);
                    transports.modifiedEvent().notifyObservers(existingTransport);
                }
            }
        }

        public void stopScan() {
            centralManager.stopScan();
        }

        public void startScan() {
            // Scan for peripherals with a certain service UUIDs
            centralManager.scanForPeripheralsWithServices(scanServiceUuids);
        }

        /**
         * Events for peripherals with no transport give a null here and are ignored.
         */
        private void setTransportState(IAsciiTransport transport, ConnectionState newState) {
            if( transport != null ) {
                transport.connectionStatus().setValue(newState);
            }
        }
    }

    /**
     * Without a Bluetooth adapter no manager thread is started and the constructor throws, so no
     * manager is handed out that cannot scan.
     */
    public BluetoothLowEnergyTransportManager(Context context) throws Exception {
        this.context = context;

        transports = new ObservableList<>();

        // getSystemService can return null, which is treated the same as having no adapter.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            bluetoothAdapter = null;
        } else {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (bluetoothAdapter == null) {
            Log.w("TSLBleTransportManager", "Bluetooth is not available on this device");
            throw new Exception("Bluetooth is not available on this device");
        }

        mManagerThread = new CentralManagerThread();
        mManagerThread.start();
        // Discovery and enumeration use the central manager, so wait until run() has created it
        while (!mManagerThread.started && mManagerThread.isAlive()) {
            Thread.sleep(1);
        }
    }

    public void clearTransports(boolean notify) {
        // With notify true, a removed event is sent for each transport; with false, the list is
        // emptied silently.
        transports.clearList(notify);
    }

    public void enumerateTransports() {
        if (bluetoothAdapter != null) {
            // On Android 12 and later, the method returns without adding anything if the
            // BLUETOOTH_CONNECT permission is not granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.w("TSLBleTransportManager", String.format("No permission to use Bluetooth (enumerateTransports)"));
                return;
            }
            ArrayList<BluetoothDevice> bondedDevices = new ArrayList<>(bluetoothAdapter.getBondedDevices());
            ArrayList<BluetoothDevice> newDevices = new ArrayList<>();
            ArrayList<String> transportAddresses = new ArrayList<>();

            for (BluetoothDevice device : bondedDevices) {
                // Only bonded devices without UUIDs whose name ends in "-LE"
                if (device.getUuids() == null) {
                    String deviceName = device.getName();
                    if (deviceName != null && deviceName.endsWith("-LE")) {
                        String newAddr = device.getAddress();
                        transportAddresses.add(newAddr);

                        BluetoothLowEnergyAsciiTransport existingTransport = findTransportByAddress(newAddr);
                        if (existingTransport == null) {
                            newDevices.add(device);
                        } else {
                            // Do nothing - it's already a transport
                        }
                    }
                }
            }

            // New devices are added only after the loop, each through addTransportForDevice, which
            // checks the address again under the lock.
            for (BluetoothDevice device : newDevices) {
                addTransportForDevice(context, device);
            }
        }
    }

    public ObservableList<BluetoothLowEnergyAsciiTransport> getTransports() {
        return transports;
    }

    public void resume()
    {
        // Only restarts scanning if discovery was requested. For example, startDiscovery, suspend
        // and then resume scans again, but stopDiscovery followed by resume does nothing.
        if (discoveryRequested) {
            CentralManagerThread threadToResume;
            synchronized(this) {
                threadToResume = mManagerThread;
            }

            threadToResume.startScan();
        }
    }

    @Override
    public boolean startDiscovery() {
        discoveryRequested = true;

        CentralManagerThread threadToScan;
        synchronized(this) {
            threadToScan = mManagerThread;
        }

        threadToScan.startScan();
        return true;
    }

    @Override
    public boolean stopDiscovery() {
        discoveryRequested = false;

        CentralManagerThread threadToStop;
        synchronized(this) {
            threadToStop = mManagerThread;
        }

        threadToStop.stopScan();
        return true;
    }

    public void suspend()
    {
        // Stops the scan but keeps discoveryRequested set, so a later resume restarts it.
        if (discoveryRequested) {
            CentralManagerThread threadToSuspend;
            synchronized(this) {
                threadToSuspend = mManagerThread;
            }

            threadToSuspend.stopScan();
        }
    }

    private BluetoothLowEnergyAsciiTransport findTransportByAddress(String address) {
        // This is a linear search by id(). Because id() falls back to the stored address, an
        // address-only transport in UNDEFINED state still matches.
        for (BluetoothLowEnergyAsciiTransport transport : transports.list()) {
            String existingAddr = transport.id();
            if (existingAddr != null) {
                if (existingAddr.equals(address)) {
                    return transport;
                }
            }
        }
        return null;
    }

    private void addTransportForDevice(Context context, BluetoothDevice device)
    {
        synchronized (this) {
            if (findTransportByAddress(device.getAddress()) == null) {
                // The peripheral comes from the thread's central manager, so this needs the
                // manager thread to have started.
                BluetoothPeripheral peripheral = mManagerThread.centralManager.getPeripheral(device.getAddress());
                BluetoothLowEnergyAsciiTransport transport = new BluetoothLowEnergyAsciiTransport(bluetoothAdapter, mManagerThread.centralManager, peripheral, context);

                transports.add(transport);
                transports.addedEvent().notifyObservers(transport);
            }
        }
    }
}
