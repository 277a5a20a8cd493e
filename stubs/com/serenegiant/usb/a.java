/*
 * Stand-in for the UVC camera library's camera-pick dialog, under the obfuscated names that the
 * app calls. It lists the attached devices that the first filter of device_filter matches.
 */
package com.serenegiant.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;

import com.lorvivio.mscopespro.R;

import java.util.List;

public final class a {

    /** What the dialog's parent activity provides. */
    public interface a_2 {
        /** The USB monitor that opens the chosen device. */
        d a_();

        /** The dialog was closed without a choice. */
        void a(boolean canceled);
    }

    private a() {
    }

    /** Shows the dialog over the parent, which implements a_2. */
    public static void a(final Activity parent) {
        final a_2 owner = (a_2) parent;
        final List<UsbDevice> devices = owner.a_().a(b.a(parent, R.xml.device_filter).get(0));
        final String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getDeviceName();
        }
        new AlertDialog.Builder(parent)
                .setTitle("Select USB Camera")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        owner.a_().b(devices.get(which));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        owner.a(true);
                    }
                })
                .show();
    }
}
