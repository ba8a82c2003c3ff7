/*
 * Tracks attached FTDI USB readers and keeps one transport per reader in an observable list.
 * Attach, detach and permission broadcasts all trigger a full re-enumeration. Each pass asks once
 * per attached device for missing permission, adds a transport for each permitted reader keyed by
 * serial number, and drops transports whose reader is gone or no longer permitted. The host app
 * calls onPause and onResume from its own lifecycle; onResume listens again and re-enumerates.
 * didCauseOnPause lets the app tell a pause caused by the permission dialog from a real one.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The USB transport manager: keeps a transport for each attached FTDI reader, following attach and
 * detach while it is resumed, and asks for permission to use readers that lack it.
 */
public class TransportSettings {

    private static final int FTDI_VENDOR_ID = 0x0403;
    private static final String ACTION_USB_PERMISSION = "com.uk.tsl.rfid.asciiprotocol.USB_PERMISSION";

    private final Context context;
    private final UsbManager usbManager;
    private final ObservableList<UsbAsciiTransport> transports = new ObservableList<>();
    private boolean listening = false;
    private boolean permissionRequested = false;
    /** Names of attached devices whose permission has been asked for, so each is asked once */
    private final Set<String> askedDevices = new HashSet<>();

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the three actions rebuilds the whole list, so a granted permission is picked
            // up the same way as an attach.
            enumerateTransports();
        }
    };

    public TransportSettings(Context context) {
        this.context = context.getApplicationContext();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            throw new IllegalStateException("USB host is not available");
        }
        // No enumeration happens here; readers already attached appear on the first
        // enumerateTransports or onResume call.
        startListening();
    }

    public ObservableList<UsbAsciiTransport> getTransports() {
        return transports;
    }

    /**
     * Adds a transport for each attached FTDI reader not yet listed, and removes those that are gone.
     */
    public synchronized void enumerateTransports() {
        List<String> serials = new ArrayList<>();
        // Forgets the names of devices no longer attached, so a reader that is unplugged and
        // plugged back in is asked for permission again.
        askedDevices.retainAll(usbManager.getDeviceList().keySet());
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() != FTDI_VENDOR_ID) {
                continue;
            }
            if (!usbManager.hasPermission(device)) {
                // add returns false for a name already asked about, so the dialog is shown once
                // while the device stays attached; the device is skipped until the permission
                // broadcast triggers another pass.
                if (askedDevices.add(device.getDeviceName())) {
                    requestPermission(device);
                }
                continue;
            }
            String serial = device.getSerialNumber();
            serials.add(serial);
            if (findTransport(serial) == null) {
                transports.add(new FtdiAsciiTransport(serial, this, context));
            }
        }

        // Iterates a copy so transports can be removed from the list during the loop.
        for (UsbAsciiTransport transport : new ArrayList<>(transports.list())) {
            if (!serials.contains(transport.id())) {
                transports.remove(transport);
            }
        }
    }

    public void clearTransports(boolean notify) {
        transports.clearList(notify);
    }

    public synchronized void onPause() {
        if (listening) {
            context.unregisterReceiver(usbReceiver);
            listening = false;
        }
    }

    public void onResume() {
        // Cleared first so didCauseOnPause reports only requests made after this resume.
        permissionRequested = false;
        startListening();
        // Listening is restored before enumerating, so an attach during enumeration still triggers
        // a pass.
        enumerateTransports();
    }

    /**
     * @return true when the USB permission request made by this manager is what paused the app
     */
    public boolean didCauseOnPause() {
        return permissionRequested;
    }

    private UsbAsciiTransport findTransport(String serial) {
        for (UsbAsciiTransport transport : transports.list()) {
            if (transport.id().equals(serial)) {
                return transport;
            }
        }
        return null;
    }

    private synchronized void startListening() {
        if (!listening) {
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(ACTION_USB_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(usbReceiver, filter);
            }
            listening = true;
        }
    }

    private void requestPermission(UsbDevice device) {
        Log.d("TSLUsbTransportManager", "Requesting permission for " + device.getDeviceName());
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        // The intent is limited to this package, and the PendingIntent is mutable so the system
        // can add the device and the grant result to it.
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        permissionRequested = true;
    }
}
