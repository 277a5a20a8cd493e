/*
 * Stand-in for the UVC camera library's camera handler and its video encoder. No camera or
 * encoder is rebuilt: it keeps the camera's
 * state, and writes the stills and the recordings that the gallery shows. A still is a frame at
 * the preview size whose grey level follows the brightness; a recording is a stand-in file, not a
 * playable video.
 */
package com.serenegiant.usbcameracommon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.widget.UVCCameraTextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public final class UVCCameraHandler {

    private static final String TAG = "CameraHandler";

    /** The sizes that the stand-in camera lists; a test may set others. */
    public static String[] supportedSizes = {"640x480", "1280x720", "1920x1080"};

    /** Bright, contrast, hue, gamma, sharp, saturation and white balance, in that order. */
    private static final String[] COLOR_KEYS =
            {"SP_BRIGHT", "SP_CONTRST", "SP_HUE", "SP_GAMMA", "SP_SHARP", "SP_SATURATN", "SP_WB"};
    /** The values of presets 1 to 3 until Confirm stores others. */
    private static final int[][] PRESET_DEFAULTS =
            {{37, 61, 50, 35, 100, 90, 55}, {56, 35, 45, 43, 67, 65, 45}, {50, 50, 50, 50, 50, 50, 50}};
    private static final int CAMERA_DEFAULT = 50;

    private final SharedPreferences prefs;
    private final int width, height;
    private final int[] colors = new int[COLOR_KEYS.length];
    private int preset = 0;
    private USBMonitor.UsbControlBlock ctrlBlock;
    private Surface previewSurface;
    private File recordingFile;
    private boolean recordingSound;

    private UVCCameraHandler(Activity activity, int width, int height) {
        prefs = activity.getSharedPreferences("ColorData", Context.MODE_PRIVATE);
        this.width = width;
        this.height = height;
        Arrays.fill(colors, CAMERA_DEFAULT);
    }

    public static UVCCameraHandler createHandler(Activity activity, UVCCameraTextureView view, int encoderType,
            int width, int height, int format) {
        // The view, encoder type and format are ignored here; the library's handler previews
        // through the view and records with that encoder and format.
        return new UVCCameraHandler(activity, width, height);
    }

    public void open(USBMonitor.UsbControlBlock block) {
        if (block != null && block.getConnection() != null) {
            ctrlBlock = block;
        }
    }

    public boolean isOpened() {
        return ctrlBlock != null;
    }

    public void close() {
        if (isRecording()) {
            stopRecording();
        }
        previewSurface = null;
        ctrlBlock = null;
    }

    public void release() {
        close();
    }

    /**
     * This stub only stores the surface, whereas the library's handler starts the camera's preview
     * into it.
     */
    public void startPreview(Surface surface) {
        if (isOpened()) {
            previewSurface = surface;
        }
    }

    /** The camera's sizes, as the camera describes its formats. */
    public String getSuppSize() {
        return "{\"formats\":[{\"index\":1,\"type\":6,\"default\":1,\"size\":[\""
                + TextUtils.join("\",\"", supportedSizes) + "\"]}]}";
    }

    /** Saves the current frame in Pictures/MScopesPro. */
    public void captureStill() {
        if (previewSurface == null) {
            return;
        }
        final Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final int grey = colors[0] * 255 / 100;
        frame.eraseColor(Color.rgb(grey, grey, grey));
        try (OutputStream out = new FileOutputStream(newFile(Environment.DIRECTORY_PICTURES, ".png"))) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "captureStill", e);
        }
    }

    /** Starts a recording, with sound when the mic toggle is on. */
    public void startRecording() {
        if (previewSurface != null && !isRecording()) {
            recordingSound = prefs.getBoolean("SP_MIC", true);
            recordingFile = newFile(Environment.DIRECTORY_MOVIES, ".mp4");
        }
    }

    /** Ends the recording and writes its file in Movies/MScopesPro. */
    public void stopRecording() {
        if (!isRecording()) {
            return;
        }
        final String content = "Stand-in recording " + width + "x" + height
                + (recordingSound ? " with sound\n" : " without sound\n");
        try (OutputStream out = new FileOutputStream(recordingFile)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "stopRecording", e);
        }
        recordingFile = null;
    }

    public boolean isRecording() {
        return recordingFile != null;
    }

    public void changeBright(int value) {
        colors[0] = value;
    }

    public void changeContrst(int value) {
        colors[1] = value;
    }

    public void changeHue(int value) {
        colors[2] = value;
    }

    public void changeGamma(int value) {
        colors[3] = value;
    }

    public void changeSharp(int value) {
        colors[4] = value;
    }

    public void changeSaturatn(int value) {
        colors[5] = value;
    }

    public void changeWB(int value) {
        colors[6] = value;
    }

    /** Moves to the next colour preset, 0, 1, 2, 3, 0; preset 0 is the camera's own values. */
    public void changeColor() {
        preset = (preset + 1) % 4;
        for (int i = 0; i < colors.length; i++) {
            colors[i] = preset == 0 ? CAMERA_DEFAULT
                    : prefs.getInt(COLOR_KEYS[i] + preset, PRESET_DEFAULTS[preset - 1][i]);
        }
    }

    /** A file named by the time, in the MScopesPro folder of a shared directory. */
    private static File newFile(String type, String extension) {
        final File dir = new File(Environment.getExternalStoragePublicDirectory(type), "MScopesPro");
        dir.mkdirs();
        final String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, name + extension);
    }
}
