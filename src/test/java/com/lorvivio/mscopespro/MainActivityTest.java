/*
 * Robolectric tests of MainActivity, the camera screen. They work through the USB devices from
 * Cameras and by clicking the screen's controls. MainActivity keeps preview size, gallery and
 * attachment state in private static fields, so every test resets them by reflection and builds a
 * new activity. UVCCameraHandler.supportedSizes is static too and is restored after each test.
 * Captures and recordings are read back from the public Pictures and Movies MScopesPro folders,
 * and the stored colour and microphone choices from the ColorData preferences.
 */
package com.lorvivio.mscopespro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.serenegiant.usbcameracommon.UVCCameraHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Controls that are shown only while a camera is connected; assertControls checks them
     * together.
     */
    private static final int[] CONTROLS = {R.id.video_rec_button, R.id.image_capture_button,
            R.id.reso_button, R.id.rotate_button, R.id.color_button, R.id.mic_button};

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * One device object is plugged, granted and unplugged throughout a test, so every broadcast
     * and permission extra names the same camera.
     */
    private final UsbDevice camera = Cameras.camera();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void resetStatics() throws Exception {
        // Statics persist from one test to the next, so they are reset before start() builds the
        // activity.
        setStatic("previewWidth", 640);
        setStatic("previewHeight", 480);
        setStatic("fromGallery", false);
        setStatic("usbCameraAttached", false);
        start();
    }

    @After
    public void resetSizes() {
        // Puts back the three sizes that the resolution dialog test counts, after
        // unsupportedSizeFallsBackTo640x480 narrows the list.
        UVCCameraHandler.supportedSizes = new String[] {"640x480", "1280x720", "1920x1080"};
    }

    private static void setStatic(String name, Object value) throws Exception {
        // getDeclaredField reaches private fields by name; a renamed field makes the test fail
        // here with NoSuchFieldException.
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward, running every posted or delayed task that
        // falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // 200 ms after each click lets delayed work the click starts finish before the test looks
        // at the screen.
        idle(200);
    }

    private int drawableOf(int id) {
        // Compares the resource id the drawable was created from, so the check names the image
        // shown, not the drawable object.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void assertControls(int visibility) {
        for (int id : CONTROLS) {
            assertEquals(visibility, activity.findViewById(id).getVisibility());
        }
    }

    private void assertConnected() {
        assertControls(View.VISIBLE);
        // Connected means all controls are visible, the USB button shows its on image and no
        // notice covers the frame.
        assertEquals(R.drawable.on_btn641q, drawableOf(R.id.usb_refresh_button));
        assertNull(((ImageView) activity.findViewById(R.id.frame_image)).getDrawable());
    }

    private void assertDisconnected() {
        assertControls(View.INVISIBLE);
        assertEquals(R.drawable.redousb641q, drawableOf(R.id.usb_refresh_button));
        // Disconnected shows the connect notice in frame_image and the redo image on the USB
        // button.
        assertEquals(R.drawable.noticeconnectpro64, drawableOf(R.id.frame_image));
    }

    private static File[] files(String type) {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(type), "MScopesPro").listFiles();
        // listFiles returns null for a missing folder, which counts as no files.
        return files == null ? new File[0] : files;
    }

    private static File newest(String type) {
        File[] files = files(type);
        // The newest file is taken to be the one whose path sorts last.
        Arrays.sort(files);
        return files[files.length - 1];
    }

    private Bitmap capture() {
        click(R.id.image_capture_button);
        // Decoding the saved file checks the image itself, its size and pixel colour, not just
        // that a file appeared.
        return BitmapFactory.decodeFile(newest(Environment.DIRECTORY_PICTURES).getPath());
    }

    private String record() throws Exception {
        // Two clicks start and then stop one recording; the bytes are read as UTF-8 text so
        // callers can look for the words "with sound" or "without sound".
        click(R.id.video_rec_button);
        click(R.id.video_rec_button);
        return new String(Files.readAllBytes(newest(Environment.DIRECTORY_MOVIES).toPath()), StandardCharsets.UTF_8);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("ColorData", Context.MODE_PRIVATE);
    }

    @Test
    public void startsWithoutCameraShowingTheNotice() {
        assertDisconnected();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sbarBright).getVisibility());
    }

    @Test
    public void pluggingInACameraOpensItAndAnOtherDeviceIsIgnored() {
        // A device with another class pair gets no toast and leaves the screen disconnected, even
        // with permission granted.
        Cameras.plug(Cameras.device("/dev/bus/usb/001/003", 8, 6), true);
        assertFalse(ShadowToast.showedToast("USB Camera Attached"));
        assertDisconnected();

        Cameras.plug(camera, true);
        assertTrue(ShadowToast.showedToast("USB Camera Attached"));
        assertConnected();
    }

    @Test
    public void aCameraWithoutPermissionConnectsOnlyWhenGranted() throws Exception {
        Cameras.plug(camera, false);
        assertDisconnected();
        // FLAG_NO_CREATE returns only an existing PendingIntent, so a non-null result proves the
        // activity asked for permission with this action, package and request code 0.
        PendingIntent ask = PendingIntent.getBroadcast(app, 0, new Intent("com.serenegiant.USB_PERMISSION")
                .setPackage(app.getPackageName()), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(ask);

        // The result is delivered by sending that PendingIntent with the extras UsbManager would
        // add; a denial leaves the screen disconnected.
        ask.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, camera)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        idle(100);
        assertDisconnected();

        ask.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, camera)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle(100);
        assertConnected();
    }

    @Test
    public void usbButtonClosesTheCameraAndPicksOneToConnect() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Cameras.plug(camera, true);
        // The first USB click with a camera open closes it, so a capture then saves nothing.
        click(R.id.usb_refresh_button);
        click(R.id.image_capture_button);
        assertEquals(0, files(Environment.DIRECTORY_PICTURES).length);

        // With the camera closed, the button lists the attached device names; picking the only one
        // reopens it, and capture works again.
        click(R.id.usb_refresh_button);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList(camera.getDeviceName()), Arrays.asList(dialog.getItems()));
        dialog.clickOnItem(0);
        idle(100);
        click(R.id.image_capture_button);
        assertEquals(1, files(Environment.DIRECTORY_PICTURES).length);
    }

    @Test
    public void unplugHidesTheControlsAndClearsTheStoredChoices() {
        Cameras.plug(camera, true);
        click(R.id.mic_button);
        // A brightness and the mic choice are both stored before unplugging, so the checks below
        // show that unplugging removed them.
        prefs().edit().putInt("SP_BRIGHT1", 80).commit();

        Cameras.unplug(camera);
        assertDisconnected();
        assertFalse(prefs().contains("SP_BRIGHT1"));
        assertFalse(prefs().contains("SP_MIC"));
    }

    @Test
    public void captureSavesAnImageAtThePreviewSize() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Cameras.plug(camera, true);
        Bitmap image = capture();
        assertEquals(1, files(Environment.DIRECTORY_PICTURES).length);
        // The saved image takes its size from previewWidth and previewHeight, 640x480 as reset
        // before each test.
        assertEquals(640, image.getWidth());
        assertEquals(480, image.getHeight());
    }

    @Test
    public void recordStartsAndStopsAndNeedsThePermissions() throws Exception {
        Cameras.plug(camera, true);
        // Without storage and audio permission, a record click saves nothing and the button keeps
        // its idle image.
        click(R.id.video_rec_button);
        assertEquals(0, files(Environment.DIRECTORY_MOVIES).length);
        assertEquals(R.drawable.nrecord641q, drawableOf(R.id.video_rec_button));

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Once both are granted, one click switches to the recording image and the next back,
        // leaving a single .mp4 file.
        click(R.id.video_rec_button);
        assertEquals(R.drawable.nyrecord641q, drawableOf(R.id.video_rec_button));
        click(R.id.video_rec_button);
        assertEquals(R.drawable.nrecord641q, drawableOf(R.id.video_rec_button));
        assertEquals(1, files(Environment.DIRECTORY_MOVIES).length);
        assertTrue(newest(Environment.DIRECTORY_MOVIES).getName().endsWith(".mp4"));
    }

    @Test
    public void micChoiceIsStoredShownAgainAndFollowedByRecording() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Cameras.plug(camera, true);
        // Sound is on by default; the mic button turns it off, stores false under SP_MIC, and the
        // next recording follows that choice.
        assertTrue(record().contains("with sound"));

        click(R.id.mic_button);
        assertFalse(prefs().getBoolean("SP_MIC", true));
        assertTrue(record().contains("without sound"));
        // A newly built activity must show the toggle off, so the choice comes from preferences
        // and not from the old instance.
        controller.pause().stop().destroy();
        start();
        assertFalse(((ToggleButton) activity.findViewById(R.id.mic_button)).isChecked());
    }

    @Test
    public void resolutionDialogReopensTheCameraAtTheChosenSize() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Cameras.plug(camera, true);
        click(R.id.reso_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        assertEquals(3, items.length);
        // Looking the item up by its text keeps the test independent of the order the dialog lists
        // sizes in.
        int which = Arrays.asList(items).indexOf("1280x720");
        shadowOf(dialog).clickOnItem(which);
        // 300 ms lets the camera close and reopen at the new size before the label and a capture
        // are checked.
        idle(300);
        assertEquals("1280 X\n  720", ((Button) activity.findViewById(R.id.reso_button)).getText().toString());
        assertEquals(1280, capture().getWidth());
    }

    @Test
    public void unsupportedSizeFallsBackTo640x480() throws Exception {
        // The start size, 1280x720, is missing from the narrowed list of supported sizes.
        setStatic("previewWidth", 1280);
        setStatic("previewHeight", 720);
        UVCCameraHandler.supportedSizes = new String[] {"640x480", "800x600"};
        Cameras.plug(camera, true);
        String message = "Camera size 1280x720 NOT supported, please change resolution";
        // The warning is delayed: it has not appeared after 2 s but has by 3 s, and the preview
        // falls back to 640x480.
        idle(2000);
        assertFalse(ShadowToast.showedToast(message));
        idle(1000);
        assertTrue(ShadowToast.showedToast(message));
        assertEquals("640 X\n  480", ((Button) activity.findViewById(R.id.reso_button)).getText().toString());
    }

    @Test
    public void colourButtonCyclesThePresets() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Cameras.plug(camera, true);
        // Only preset 3 is stored beforehand, so the third press uses 20 while presets 1 and 2
        // show 37 and 56; a fourth, unlabelled press gives 50.
        prefs().edit().putInt("SP_BRIGHT3", 20).commit();
        String[] labels = {"1", "2", "3", ""};
        int[] brightness = {37, 56, 20, 50};
        for (int i = 0; i < labels.length; i++) {
            click(R.id.color_button);
            assertEquals(labels[i], ((Button) activity.findViewById(R.id.color_button)).getText().toString());
            // The blue byte of pixel (0,0) equals brightness*255/100 with integer division; for
            // example 37 gives 9435/100 = 94.
            assertEquals(brightness[i] * 255 / 100, capture().getPixel(0, 0) & 0xFF);
        }
    }

    @Test
    public void longClickAdjustsConfirmStoresAndCancelHides() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Cameras.plug(camera, true);
        click(R.id.color_button);
        // A long click on preset 1 opens the sliders at that preset's values, brightness 37 and
        // saturation 90.
        activity.findViewById(R.id.color_button).performLongClick();
        idle(100);
        SeekBar bright = activity.findViewById(R.id.sbarBright);
        assertEquals(View.VISIBLE, bright.getVisibility());
        assertEquals(37, bright.getProgress());
        assertEquals(90, ((SeekBar) activity.findViewById(R.id.sbarSaturatn)).getProgress());

        // Moving the slider changes the picture before any confirm: 80 gives 20400/100 = 204.
        bright.setProgress(80);
        assertEquals(80 * 255 / 100, capture().getPixel(0, 0) & 0xFF);
        // Confirm hides the sliders and stores both values under the preset 1 keys.
        click(R.id.btnConfirm);
        assertEquals(View.INVISIBLE, bright.getVisibility());
        assertEquals(80, prefs().getInt("SP_BRIGHT1", 0));
        assertEquals(90, prefs().getInt("SP_SATURATN1", 0));

        activity.findViewById(R.id.color_button).performLongClick();
        idle(100);
        assertEquals(80, bright.getProgress());
        click(R.id.btnCancel);
        assertEquals(View.INVISIBLE, bright.getVisibility());

        // Three more presses reach the unlabelled state, where confirm offers to save into preset
        // 1 and replaces its stored 80 with 70.
        for (int i = 0; i < 3; i++) {
            click(R.id.color_button);
        }
        activity.findViewById(R.id.color_button).performLongClick();
        idle(100);
        assertEquals("Save default \nto Preset 1", ((Button) activity.findViewById(R.id.btnConfirm)).getText().toString());
        bright.setProgress(70);
        click(R.id.btnConfirm);
        assertEquals(70, prefs().getInt("SP_BRIGHT1", 0));
    }

    @Test
    public void rotateTurnsThePreviewAndBack() {
        Cameras.plug(camera, true);
        View preview = activity.findViewById(R.id.camera_view);
        // Each press turns the preview by 180 degrees, so two presses bring it back to 0.
        click(R.id.rotate_button);
        assertEquals(180f, preview.getRotation(), 0f);
        click(R.id.rotate_button);
        assertEquals(0f, preview.getRotation(), 0f);
    }

    // Robolectric's ScaleGestureDetector takes touches without measuring them: the test sets the
    // factor and calls the app's listener as the detector would.
    private ScaleGestureDetector pinch(float factor) throws Exception {
        // The detector is a private field, read by reflection to get at its shadow.
        Field field = MainActivity.class.getDeclaredField("scaleDetector");
        field.setAccessible(true);
        ScaleGestureDetector detector = (ScaleGestureDetector) field.get(activity);
        shadowOf(detector).setScaleFactor(factor);
        shadowOf(detector).getListener().onScale(detector);
        return detector;
    }

    @Test
    public void pinchZoomsBetweenItsBounds() throws Exception {
        Cameras.plug(camera, true);
        TextView zoom = activity.findViewById(R.id.textViewZoom);
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        activity.findViewById(R.id.camera_view).dispatchTouchEvent(touch);
        // The touch dispatched to the preview must reach the detector, whose shadow keeps it as
        // the last event.
        assertEquals(touch, shadowOf(pinch(1.5f)).getOnTouchEventMotionEvent());
        assertEquals("Digital Zoom : +1.5X", zoom.getText().toString());
        // The zoom stops at its bounds: the big factor ends at +10.0X and the tiny one at +0.7X.
        pinch(8f);
        assertEquals("Digital Zoom : +10.0X", zoom.getText().toString());
        pinch(0.01f);
        assertEquals("Digital Zoom : +0.7X", zoom.getText().toString());
    }

    @Test
    public void tipsStepAndLongClickTurnsThemOffAndOn() {
        Cameras.plug(camera, true);
        // Each short click shows the next tip in turn.
        click(R.id.info_button);
        assertEquals("Long Click To Disable Tips/Messages \nShort Click For Tips / Messages", ShadowToast.getTextOfLatestToast());
        click(R.id.info_button);
        assertTrue(ShadowToast.showedToast("Pinch To Zoom"));
        click(R.id.info_button);
        assertEquals("Change Camera Resolution", ShadowToast.getTextOfLatestToast());

        // A long click disables tips, after which a short click only says how to enable them
        // again; a second long click re-enables them.
        activity.findViewById(R.id.info_button).performLongClick();
        assertEquals(" Tips / Messages Disabled", ShadowToast.getTextOfLatestToast());
        click(R.id.info_button);
        assertEquals("Long Click To Enable Tips/Messages", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.info_button).performLongClick();
        assertEquals("Tips / Messages Enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryButtonClosesTheCameraAndItReopensOnReturn() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Cameras.plug(camera, true);
        // The gallery button starts MainTab, and stopping the activity closes the camera and hides
        // its controls.
        click(R.id.gallery_button);
        assertEquals(MainTab.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop();
        assertControls(View.INVISIBLE);

        // A size set while away must be used when the camera reopens on return, so a capture is
        // 1280 wide.
        setStatic("previewWidth", 1280);
        setStatic("previewHeight", 720);
        controller.restart().resume();
        idle(300);
        assertConnected();
        assertEquals(1280, capture().getWidth());
    }
}
