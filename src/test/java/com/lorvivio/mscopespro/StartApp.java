/*
 * Launches MainActivity with the launcher's MAIN intent and plugs in a camera with permission. It
 * then lets 3 s of main-looper time pass so delayed start-up work runs, draws the whole window
 * into a bitmap and writes it as a PNG under target. Nothing is asserted, so the test passes
 * whenever launching, connecting and saving don't throw.
 */
package com.lorvivio.mscopespro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app as the launcher does, plugs in a stand-in UVC camera and saves the camera
 * screen as target/camera-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.lorvivio.mscopespro");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Cameras.plug(Cameras.camera(), true);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory the tests run in, whose target
        // folder must already exist.
        File file = new File("target/camera-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the camera screen as " + file.getAbsolutePath());
    }
}
