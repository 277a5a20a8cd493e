/*
 * Builds USB devices and moves them through the shadow UsbManager. Plugging in registers a device
 * with its permission flag and broadcasts the attach action; unplugging removes it and broadcasts
 * the detach action. Each broadcast carries the device as EXTRA_DEVICE, and the main looper is
 * drained afterwards so receivers have run before the call returns.
 */
package com.lorvivio.mscopespro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

/** Stand-in USB devices, plugged in and out as Android does. */
final class Cameras {

    private Cameras() {
    }

    /**
     * All devices share vendor, product, serial and an empty configuration list, so only the path
     * name and the class pair tell them apart.
     */
    static UsbDevice device(String name, int deviceClass, int deviceSubclass) {
        return new UsbDevice.Builder(name, 0x1234, 0x5678, deviceClass, deviceSubclass, 1, "Stand-in",
                "USB Camera", "1.0", new UsbConfiguration[0], "1", false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** A UVC camera: a video device with interface association. */
    static UsbDevice camera() {
        return device("/dev/bus/usb/001/002", 239, 2);
    }

    static void plug(UsbDevice device, boolean hasPermission) {
        Context app = RuntimeEnvironment.getApplication();
        // The manager is updated before the broadcast, so a receiver that queries it already sees
        // the device and its permission.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, hasPermission);
        send(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), device);
    }

    static void unplug(UsbDevice device) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(device);
        send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), device);
    }

    static void send(Intent intent, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
        // Without idling, receivers would run only later, and checks made right after plug or
        // unplug would see the old state.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
