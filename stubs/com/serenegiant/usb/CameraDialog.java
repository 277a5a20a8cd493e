/*
 * Stand-in for the UVC camera library's camera-pick dialog. It lists the attached devices that the
 * first filter of device_filter matches.
 */
package com.serenegiant.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;

import com.lorvivio.mscopespro.R;

import java.util.List;

public final class CameraDialog {

    /** What the dialog's parent activity provides. */
    public interface CameraDialogParent {
        /** The USB monitor that opens the chosen device. */
        USBMonitor getUSBMonitor();

        /** The dialog was closed without a choice. */
        void onDialogResult(boolean canceled);
    }

    private CameraDialog() {
    }

    /** Shows the dialog over the parent, which implements CameraDialogParent. */
    public static void showDialog(final Activity parent) {
        // Unlike the library, whose showDialog returns the dialog it shows, this stub shows a
        // plain list dialog and returns nothing.
        final CameraDialogParent owner = (CameraDialogParent) parent;
        final List<UsbDevice> devices = owner.getUSBMonitor().getDeviceList(DeviceFilter.getDeviceFilters(parent, R.xml.device_filter).get(0));
        final String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getDeviceName();
        }
        new AlertDialog.Builder(parent)
                .setTitle("Select USB Camera")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        owner.getUSBMonitor().requestPermission(devices.get(which));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        owner.onDialogResult(true);
                    }
                })
                .show();
    }
}
