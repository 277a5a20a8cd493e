/*
 * Stand-in for the UVC camera library's activity base: permission checks that ask when a
 * permission is missing, and delayed tasks on the main looper.
 */
package com.serenegiant.common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class BaseActivity extends Activity {

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /** Says whether writing to storage is granted, and asks for it when not. */
    protected boolean checkPermissionWriteExternalStorage() {
        return checkOrRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Says whether recording audio is granted, and asks for it when not. */
    protected boolean checkPermissionAudio() {
        return checkOrRequest(Manifest.permission.RECORD_AUDIO);
    }

    /** Runs the task on the main looper after the delay in milliseconds. */
    protected final void runOnUiThread(Runnable task, long delayMillis) {
        // This stub always posts the task, even with no delay on the main thread, and does not
        // first remove an earlier post of the same task, unlike the library.
        uiHandler.postDelayed(task, delayMillis);
    }

    private boolean checkOrRequest(String permission) {
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[] {permission}, 0);
        return false;
    }
}
