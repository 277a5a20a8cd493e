/*
 * Stand-in for the UVC camera library's USB monitor, over Android's USB host API. Once registered
 * it reports attached and detached devices, asks for permission and opens a device into a control
 * block.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class USBMonitor {

    /** The answer to a permission request, sent by the system through a PendingIntent. */
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    /** The monitor's listener. */
    public interface OnDeviceConnectListener {
        /** A device is attached. */
        void onAttach(UsbDevice device);

        /** A device is opened. */
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        /** An opened device is gone. */
        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        /** A device is detached. */
        void onDetach(UsbDevice device);

        /** The permission for a device is refused. */
        void onCancel(UsbDevice device);
    }

    /** The control block of an opened device. */
    public static final class UsbControlBlock {
        private final UsbDeviceConnection connection;

        private UsbControlBlock(UsbDeviceConnection connection) {
            this.connection = connection;
        }

        public UsbDeviceConnection getConnection() {
            return connection;
        }
    }

    private final Context context;
    private final OnDeviceConnectListener listener;
    private final UsbManager usbManager;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Map<String, UsbControlBlock> openBlocks = new HashMap<>();
    private BroadcastReceiver receiver;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** Registers the monitor and reports the devices already attached. */
    public synchronized void register() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                final String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        connect(device);
                    } else {
                        listener.onCancel(device);
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    listener.onAttach(device);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    final UsbControlBlock block = openBlocks.remove(device.getDeviceName());
                    if (block != null) {
                        listener.onDisconnect(device, block);
                        block.connection.close();
                    }
                    listener.onDetach(device);
                }
            }
        };
        final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter);
        // The library reports the devices already attached from a delayed check on its handler;
        // this stub calls onAttach for each at once, inside register.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            listener.onAttach(device);
        }
    }

    /** Says whether the monitor is registered. */
    public synchronized boolean isRegistered() {
        return receiver != null;
    }

    /** The attached devices that the filter matches. */
    public List<UsbDevice> getDeviceList(DeviceFilter filter) {
        final List<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (filter.matches(device)) {
                devices.add(device);
            }
        }
        return devices;
    }

    /** Opens the device, asking for the permission first when it is missing. */
    public void requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            connect(device);
        } else {
            final Intent answer = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, answer, 0));
        }
    }

    /** Unregisters the monitor and closes what it opened. */
    public synchronized void destroy() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        for (UsbControlBlock block : openBlocks.values()) {
            block.connection.close();
        }
        openBlocks.clear();
    }

    /**
     * Every grant opens a new connection and reports createNew as true. The library instead reuses
     * a control block it already holds for the device, passing false, and calls onConnect on its
     * own worker thread rather than on the main looper.
     */
    private void connect(final UsbDevice device) {
        final UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            listener.onCancel(device);
            return;
        }
        final UsbControlBlock block = new UsbControlBlock(connection);
        openBlocks.put(device.getDeviceName(), block);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnect(device, block, true);
            }
        });
    }
}
