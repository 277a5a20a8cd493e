/*
 * Stand-in for the UVC camera library's USB monitor, under the obfuscated names that the app
 * calls, over Android's USB host API. Once registered it reports attached and detached devices,
 * asks for permission and opens a device into a control block.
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

public final class d {

    /** The answer to a permission request, sent by the system through a PendingIntent. */
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    /** The monitor's listener. */
    public interface a {
        /** A device is attached. */
        void a(UsbDevice device);

        /** A device is opened. */
        void a(UsbDevice device, b ctrlBlock, boolean createNew);

        /** An opened device is gone. */
        void a(UsbDevice device, b ctrlBlock);

        /** A device is detached. */
        void b(UsbDevice device);

        /** The permission for a device is refused. */
        void c(UsbDevice device);
    }

    /** The control block of an opened device. */
    public static final class b {
        private final UsbDeviceConnection connection;

        private b(UsbDeviceConnection connection) {
            this.connection = connection;
        }

        public UsbDeviceConnection getConnection() {
            return connection;
        }
    }

    private final Context context;
    private final a listener;
    private final UsbManager usbManager;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Map<String, b> openBlocks = new HashMap<>();
    private BroadcastReceiver receiver;

    public d(Context context, a listener) {
        this.context = context;
        this.listener = listener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** Registers the monitor and reports the devices already attached. */
    public synchronized void b() {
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
                        listener.c(device);
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    listener.a(device);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    final b block = openBlocks.remove(device.getDeviceName());
                    if (block != null) {
                        listener.a(device, block);
                        block.connection.close();
                    }
                    listener.b(device);
                }
            }
        };
        final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            listener.a(device);
        }
    }

    /** Says whether the monitor is registered. */
    public synchronized boolean d() {
        return receiver != null;
    }

    /** The attached devices that the filter matches. */
    public List<UsbDevice> a(com.serenegiant.usb.b filter) {
        final List<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (filter.matches(device)) {
                devices.add(device);
            }
        }
        return devices;
    }

    /** Opens the device, asking for the permission first when it is missing. */
    public void b(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            connect(device);
        } else {
            final Intent answer = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, answer, 0));
        }
    }

    /** Unregisters the monitor and closes what it opened. */
    public synchronized void a() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        for (b block : openBlocks.values()) {
            block.connection.close();
        }
        openBlocks.clear();
    }

    private void connect(final UsbDevice device) {
        final UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            listener.c(device);
            return;
        }
        final b block = new b(connection);
        openBlocks.put(device.getDeviceName(), block);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(device, block, true);
            }
        });
    }
}
