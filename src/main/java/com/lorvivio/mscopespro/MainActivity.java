/*
 * Runs the main screen of a USB (UVC) camera viewer. It shows the live preview on a texture view
 * and lets the user record video, capture stills, change the preview size, rotate, pinch-zoom and
 * tune colour presets. USB events arrive through a USBMonitor listener: attach requests permission
 * for the first device that matches the device filter, connect opens the UVCCameraHandler with the
 * control block and starts the preview, and disconnect or detach close it and restore the connect
 * notice. Static fields carry the chosen preview size and the attached and gallery flags across
 * activity instances, and applyResolution rebuilds the handler from them using the last stored
 * control block. Colour settings live in the "ColorData" shared preferences as three numbered
 * presets plus the mic toggle, and each seek bar sends its changes straight to the camera.
 */
package com.lorvivio.mscopespro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.serenegiant.widget.UVCCameraTextureView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Implements CameraDialogParent so the USB device picker opened by the refresh button can reach
 * this activity's USBMonitor through getUSBMonitor.
 */
public final class MainActivity extends BaseActivity implements CameraDialog.CameraDialogParent {

    /**
     * Static, so the chosen preview size outlives this activity instance for the life of the
     * process. Both values are set by the size dialog and reset to 640x480 when the camera does
     * not list the size. The default gives an aspect ratio of 640 / 480 = 1.333.
     */
    private static int previewWidth = 640, previewHeight = 480;
    /**
     * Set to true when the gallery button leaves for MainTab after closing the camera. On return,
     * onStart reopens the camera with applyResolution, and the delayed check in onCreate, onStart
     * and onDetach set it back to false. While it is true, showDisconnected clears the frame image
     * instead of showing the connect notice.
     */
    private static boolean fromGallery = false;
    /**
     * Static flag set in onAttach just before USB permission is requested and cleared in onDetach,
     * so repeated attach events do not request permission again. onStart uses it to choose between
     * reopening the camera and showing the connect notice.
     */
    private static boolean usbCameraAttached = false;

    private ImageButton recordButton, galleryButton, infoButton, usbRefreshButton,
    rotateButton, captureButton;
    private ToggleButton micToggle;

    private Button resolutionButton, btnConfirm, btnCancel, colorButton;
    private SeekBar brightBar, contrastBar, hueBar, gammaBar, sharpBar, saturationBar, whiteBalanceBar;
    private ImageView brightLabel, contrastLabel, hueLabel, gammaLabel, sharpLabel, saturationLabel, whiteBalanceLabel;
    private SharedPreferences prefs;

    /**
     * tipsEnabled is toggled by long-pressing the info button and gates the tip toasts. rotated
     * records whether the preview view is turned by 180 degrees, so the rotate button can turn it
     * back.
     */
    private boolean tipsEnabled = true, rotated = false;
    /**
     * Distinct "WxH" entries parsed from the camera's size list by the resolution button. It stays
     * null until a parse succeeds and keeps its last value if a later parse throws.
     */
    private String[] previewSizes = null;

    /**
     * Current colour values, one per seek bar, each in 0 to 100. They are filled from the bars in
     * showAdjustBars, updated by each bar listener and written to preferences by Confirm.
     */
    private int brightValue, contrastValue, hueValue, gammaValue, sharpValue, saturationValue, whiteBalanceValue;
    /**
     * colorPreset matches the digit shown on the colour button: 0 (blank label), then 1, 2, 3 and
     * back to 0, advancing on each short click. tipStep walks the info button's tip sequence from
     * 0 to 4 and then wraps to 0.
     */
    private int  colorPreset = 0, tipStep = 0;

    /**
     * Last tip toast built by the info button. Steps that build nothing because the camera is
     * closed show this earlier toast again.
     */
    private Toast tipToast = null;

    private USBMonitor usbMonitor;
    private USBMonitor.UsbControlBlock ucb;
    private UVCCameraHandler cameraHandler;
    private UVCCameraTextureView cameraView;
    private ScaleGestureDetector scaleDetector;
    private TextView zoomText;
    private ImageView frameImage;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    recordButton = findViewById(R.id.video_rec_button);
    recordButton.setOnClickListener(mOnClickListener);

    captureButton = findViewById(R.id.image_capture_button);
    captureButton.setOnClickListener(mOnClickListener);

    galleryButton = findViewById(R.id.gallery_button);
    galleryButton.setOnClickListener(mOnClickListener);

    infoButton = findViewById(R.id.info_button);
    infoButton.setOnClickListener(mOnClickListener);
    infoButton.setOnLongClickListener(onLongClickListener);

    resolutionButton = findViewById(R.id.reso_button);
    resolutionButton.setOnClickListener(mOnClickListener);
    // The label is split over two lines, for example "640 X\n  480", and shows the static size,
    // which may have been chosen in an earlier instance.
    String previewText = Integer.toString(previewWidth) + " X\n  " + Integer.toString(previewHeight);
    resolutionButton.setText(previewText);

    usbRefreshButton = findViewById(R.id.usb_refresh_button);
    usbRefreshButton.setOnClickListener(mOnClickListener);

    colorButton = findViewById(R.id.color_button);
    colorButton.setOnClickListener(mOnClickListener);
    colorButton.setOnLongClickListener(onLongClickListener);

    brightBar = findViewById(R.id.sbarBright);
    brightLabel = findViewById(R.id.labelBright);
    contrastBar = findViewById(R.id.sbarContrst);
    contrastLabel = findViewById(R.id.labelContrst);
    hueBar = findViewById(R.id.sbarHue);
    hueLabel = findViewById(R.id.labelHue);
    gammaBar = findViewById(R.id.sbarGamma);
    gammaLabel = findViewById(R.id.labelGamma);
    sharpBar = findViewById(R.id.sbarSharp);
    sharpLabel = findViewById(R.id.labelSharp);
    saturationBar = findViewById(R.id.sbarSaturatn);
    saturationLabel = findViewById(R.id.labelSaturatn);
    whiteBalanceBar = findViewById(R.id.sbarWB);
    whiteBalanceLabel = findViewById(R.id.labelWB);

    btnConfirm = findViewById(R.id.btnConfirm);
    btnConfirm.setOnClickListener(mOnClickListener);
    btnCancel = findViewById(R.id.btnCancel);
    btnCancel.setOnClickListener(mOnClickListener);

    // Private preferences file shared by the mic toggle, the three colour presets and the default
    // brightness and contrast keys that preset 0 reads.
    prefs = getSharedPreferences("ColorData", Context.MODE_PRIVATE);

    rotateButton = findViewById(R.id.rotate_button);
    rotateButton.setOnClickListener(mOnClickListener);

    final View view = findViewById(R.id.camera_view);
    // camera_view gets the long-click listener, but that listener has no case for it and returns
    // false, so the long click is not consumed.
    view.setOnLongClickListener(onLongClickListener);

    cameraView = (UVCCameraTextureView)view;
    // The aspect ratio is width over height as a float; the cast avoids integer division, which
    // would turn 640 / 480 into 1.
    cameraView.setAspectRatio(previewWidth / (float)previewHeight);

    //On Touch Listener for Zoom
    cameraView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every touch goes to the scale detector and is consumed. scaleDetector is assigned at
            // the end of onCreate, before any touch can be delivered.
            scaleDetector.onTouchEvent(event);
            return true;
        }
    });

    usbMonitor = new USBMonitor(this, usbListener);
    // The handler is built with the current static preview size. A later size change goes through
    // applyResolution, which releases this handler and builds a new one.
    cameraHandler = UVCCameraHandler.createHandler(this, cameraView, 1, previewWidth, previewHeight, 1);

    //Digital Zoom
    zoomText = findViewById(R.id.textViewZoom);
    frameImage = findViewById(R.id.frame_image);

    micToggle = findViewById(R.id.mic_button);
    micToggle.setOnClickListener(mOnClickListener);
    micToggle.setChecked(prefs.getBoolean("SP_MIC", true));

    // About 2.5 seconds after creation the frame image is set from the camera state. It shows the
    // connect notice when there is no handler or it is not open, and it is cleared when the camera
    // is open and the user has just come back from the gallery, which also resets fromGallery.
    new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
            if (!(cameraHandler == null)) {
                if (!cameraHandler.isOpened()) {
                    frameImage.setImageResource(R.drawable.noticeconnectpro64);
                } else if (fromGallery) {
                    frameImage.setImageDrawable(null);
                    fromGallery = false;
                }
            } else {
                frameImage.setImageResource(R.drawable.noticeconnectpro64);
            }
        }
    }, 2500);

    // Starts with every camera control hidden; startPreview makes them visible once a camera is
    // connected.
    showDisconnected();
    scaleDetector = new ScaleGestureDetector(this, new ZoomListener());
    }

    @Override
    protected void onStart() {
    super.onStart();
    // The monitor is registered here, and onAttach checks isRegistered before asking for
    // permission.
    usbMonitor.register();
    if (cameraView != null) {
        cameraView.onResume();
        // The gallery path closed the camera, so coming back with a camera still attached reopens
        // it through applyResolution, which needs the control block stored by onConnect.
        if (usbCameraAttached) {
            if (fromGallery) {
                applyResolution();
                fromGallery = false;
            }
        } else {
            frameImage.setImageResource(R.drawable.noticeconnectpro64);
        }
    }
    // Reapplies the aspect-correcting matrix without zoom. zoomScale keeps its last value, so the
    // next pinch continues from it.
    updateTransform();
    }

    @Override
    protected void onStop() {
    // The camera is closed whenever the activity stops, so the controls are hidden. The preview
    // has to be reopened afterwards, either by a new connect or by applyResolution on return from
    // the gallery.
    cameraHandler.close();
    if (cameraView != null) {
        cameraView.onPause();
        showDisconnected();
    }
    super.onStop();
    }

    @Override
    public void onDestroy() {
    // The camera handler is released before the USB monitor is destroyed. The fields are then
    // cleared so that delayed runnables checking cameraView or cameraHandler see null.
    if (cameraHandler != null) {
        cameraHandler.release();
        cameraHandler = null;
    }
    if (usbMonitor != null) {
        usbMonitor.destroy();
        usbMonitor = null;
    }
    cameraView = null;
    recordButton = null;
    super.onDestroy();
    }

    /**
     * Rebuilds the camera at the static previewWidth and previewHeight. The old handler is
     * released and a new one created, and after 180 ms the new handler opens the control block
     * saved by onConnect and the preview starts, provided the view still exists. The button label
     * is refreshed on the UI thread. Called by the size dialog, by the unsupported-size fallback
     * in onConnect and on return from the gallery.
     */
    public void applyResolution() {
    cameraHandler.release();
    cameraHandler = UVCCameraHandler.createHandler(this, cameraView, 1, previewWidth, previewHeight, 1);
    new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
        if (!(cameraView == null)) {
            cameraHandler.open(ucb);
            startPreview();
        }
        }
    }, 180);
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
        String resoText = Integer.toString(previewWidth) + " X\n  " + Integer.toString(previewHeight);
        resolutionButton.setText(resoText);
        }
    });
    }

    /**
     * Stretches the preview vertically so a frame of the preview's aspect fills the screen's
     * aspect, scaling about the screen centre. Example for a 1920x1080 display and a 640x480
     * preview: screenRatio is 1.778, previewRatio is 1.333 and yscale is 1.333, giving setScale(1,
     * 1.333, 960, 540). The width scale stays at 1.0.
     */
    private void updateTransform() {
    Point displaySize = new Point();
    getWindowManager().getDefaultDisplay().getSize(displaySize);
    // The halves are computed in integer arithmetic before the float conversion, so an odd width
    // such as 1081 gives 540, not 540.5.
    float halfWidth = (displaySize.x / 2) * 1.0f, halfHeight = (displaySize.y / 2) * 1.0f;
    float previewRatio = (previewWidth * 1f) / previewHeight;
    float screenRatio = ((displaySize.x * 1f) / displaySize.y);
    float yscale = screenRatio / previewRatio;
    Matrix matrix = new Matrix();
    matrix.setScale(1.0f, yscale, halfWidth, halfHeight);
    cameraView.setTransform(matrix);
    }

    /**
     * Hands the texture view's SurfaceTexture to the handler as a new Surface, then shows the
     * camera controls, swaps in the connected USB icon and clears the notice image. It is called
     * from the USB connect callback and from the delayed runnable in applyResolution, so the UI
     * changes go through runOnUiThread.
     */
    private void startPreview() {
    final SurfaceTexture st = cameraView.getSurfaceTexture();
    cameraHandler.startPreview(new Surface(st));
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
            recordButton.setVisibility(View.VISIBLE);
            captureButton.setVisibility(View.VISIBLE);
            resolutionButton.setVisibility(View.VISIBLE);
            rotateButton.setVisibility(View.VISIBLE);
            colorButton.setVisibility(View.VISIBLE);
            usbRefreshButton.setImageResource(R.drawable.on_btn641q);
            frameImage.setImageDrawable(null);
            micToggle.setVisibility(View.VISIBLE);
        }
    });
    }

    @Override
    public USBMonitor getUSBMonitor(){
    return usbMonitor;
    }

    @Override
    public void onDialogResult(boolean canceled){
    }

    /**
     * Returns the screen to its no-camera state: it hides the camera controls and the colour bars,
     * shows the disconnected USB icon and clears the zoom text. While fromGallery is true, the
     * frame image is cleared rather than set to the notice.
     */
    private void showDisconnected() {
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
        recordButton.setVisibility(View.INVISIBLE);
        captureButton.setVisibility(View.INVISIBLE);
        resolutionButton.setVisibility(View.INVISIBLE);
        rotateButton.setVisibility(View.INVISIBLE);
        colorButton.setVisibility(View.INVISIBLE);
        usbRefreshButton.setImageResource(R.drawable.redousb641q);
        if (fromGallery){frameImage.setImageDrawable(null);}
        else {frameImage.setImageResource(R.drawable.noticeconnectpro64);}
        zoomText.setText(null);
        micToggle.setVisibility(View.INVISIBLE);
        }
    });
    hideAdjustBars();
    }

    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.video_rec_button:
                // Recording needs an open camera plus both storage and audio permission. Each
                // press flips between start and stop, changing the icon first.
                if (cameraHandler.isOpened() && checkPermissionWriteExternalStorage() && checkPermissionAudio()) {
                    if (!cameraHandler.isRecording()) {
                        recordButton.setImageResource(R.drawable.nyrecord641q);
                        cameraHandler.startRecording();
                    } else {
                        recordButton.setImageResource(R.drawable.nrecord641q);
                        cameraHandler.stopRecording();
                    }
                }
                break;

            case R.id.image_capture_button:
                // Still capture needs only an open camera and storage permission.
                if (cameraHandler.isOpened() && checkPermissionWriteExternalStorage()) {
                    cameraHandler.captureStill();
                }
                break;

            case R.id.gallery_button:
                // Closes the camera before leaving for the gallery, and sets fromGallery after
                // starting MainTab so onStart and the delayed check in onCreate know to reopen or
                // clear on return.
                cameraHandler.close();
                Intent intent = new Intent(MainActivity.this, MainTab.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0,0);
                fromGallery = true;
                break;

            case R.id.info_button:
                // With tips disabled, only the hint on how to re-enable them is shown and tipStep
                // is left unchanged.
                if (tipsEnabled == false) {
                    tipToast = Toast.makeText(getApplicationContext(), "Long Click To Enable Tips/Messages", Toast.LENGTH_LONG);
                    tipToast.setGravity(Gravity.TOP|Gravity.LEFT, (int)infoButton.getX()+70, (int)infoButton.getY()+50);
                } else if (tipStep == 0) {
                    tipToast = Toast.makeText(getApplicationContext(), "Long Click To Disable Tips/Messages \nShort Click For Tips / Messages", Toast.LENGTH_LONG);
                    tipToast.setGravity(Gravity.TOP|Gravity.LEFT, (int)infoButton.getX()+70, (int)infoButton.getY()+50);
                    // Steps 1 to 4 advance tipStep even when the camera is closed. In that case no
                    // new toast is built, and the show call after the chain displays the tipToast
                    // from an earlier step again.
                    tipStep +=1;
                } else if (tipStep == 1) {
                    if (cameraHandler.isOpened()){
                    tipToast = Toast.makeText(getApplicationContext(), "Pinch To Zoom", Toast.LENGTH_LONG);
                    tipToast.setGravity(Gravity.CENTER, 0, 130);
                    // A second toast is placed next to the USB button and shown at once, alongside
                    // the zoom tip.
                    Toast tempToast = Toast.makeText(MainActivity.this.getApplicationContext(), "Click This Button Before Disconnecting USB", Toast.LENGTH_LONG);
                    tempToast.setGravity(Gravity.TOP|Gravity.LEFT, (int)usbRefreshButton.getX()+60, (int)usbRefreshButton.getY()-19);
                    tempToast.show();
                    }
                    tipStep +=1;
                } else if (tipStep == 2) {
                    if (cameraHandler.isOpened()) {
                        tipToast = Toast.makeText(getApplicationContext(), "Change Camera Resolution", Toast.LENGTH_LONG);
                        tipToast.setGravity(Gravity.TOP|Gravity.LEFT, (int)resolutionButton.getX()+60, (int)resolutionButton.getY()-19);
                    }
                    tipStep +=1;
                } else if (tipStep == 3) {
                    if (cameraHandler.isOpened()) {
                        tipToast = Toast.makeText(getApplicationContext(), "Long Click To Adjust Color Parameters", Toast.LENGTH_SHORT);
                        tipToast.setGravity(Gravity.TOP|Gravity.LEFT, (int) colorButton.getX()+60, (int)colorButton.getY()-19);
                    }
                    tipStep +=1;
                } else if (tipStep == 4) {
                    if (cameraHandler.isOpened()) {
                        tipToast = Toast.makeText(getApplicationContext(), "Voice ON/OFF During \nVideo Recording", Toast.LENGTH_SHORT);
                        tipToast.setGravity(Gravity.TOP|Gravity.LEFT, (int) micToggle.getX() - 300, (int)micToggle.getY()+19);
                    }
                    tipStep +=1;
                }
                // After step 4 tipStep is 5, which wraps to 0, so the next click starts again with
                // the enable/disable hint.
                if (tipStep>4){tipStep = 0;}
                // tipToast is always non-null here, because step 0 or the disabled branch builds a
                // toast before any step that may skip building one.
                tipToast.show();
                break;

            case R.id.reso_button:
                if (cameraHandler.isOpened()) {
                    // The supported sizes arrive as one string. The text from seven characters
                    // past the first "size" up to the first "]}" is taken, brackets, braces and
                    // double quotes are removed, and the rest is split on commas.
                    String sizes = cameraHandler.getSuppSize();
                    try {
                        sizes = sizes.substring(sizes.indexOf("size") + 7, sizes.indexOf("]}")).replace("]", "").replace("}", "").replace("\"", "");
                        previewSizes = sizes.split(",");
                        // A HashSet drops duplicate entries such as a size listed twice, but the
                        // dialog then lists the sizes in the set's order, not the camera's.
                        HashSet<String> hs = new HashSet<String>(Arrays.asList(previewSizes));
                        previewSizes = hs.toArray(new String[0]);
                    } catch(Exception Ex) {
                    }
                    // If parsing throws, the exception is swallowed and previewSizes keeps its
                    // earlier value; the dialog is skipped only when no parse has ever succeeded.
                    if (previewSizes != null) {
                        final String[] finalList = previewSizes;
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle("Select Camera Preview Size");
                        builder.setItems(finalList, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each entry is parsed as "WxH", so "1280x720" gives previewWidth
                                // 1280 and previewHeight 720. These static fields then drive
                                // applyResolution.
                                String[] nums = previewSizes[which].split("x");
                                previewWidth = Integer.parseInt(nums[0]);
                                previewHeight = Integer.parseInt(nums[1]);
                                applyResolution();
                            }
                        });
                        builder.show();
                    }
                }
                break;

            case R.id.usb_refresh_button:
                // The same button opens the device picker when no camera is open and closes the
                // camera otherwise.
                if (!cameraHandler.isOpened()) {
                    CameraDialog.showDialog(MainActivity.this);
                } else {
                    cameraHandler.close();
                }
                break;

            case R.id.color_button:
                if (cameraHandler.isOpened()) {
                    // Each short click asks the handler to change colour and advances colorPreset.
                    // 0 becomes 1 and shows "1", 1 becomes 2 and shows "2", 2 becomes 3 and shows
                    // "3", and 3 becomes 4, shows an empty label and wraps to 0.
                    cameraHandler.changeColor();
                    if (colorPreset == 0) {
                        colorButton.setText("1");
                        colorPreset +=1; }
                    else if (colorPreset == 1) {
                        colorButton.setText("2");
                        colorPreset +=1; }
                    else if (colorPreset == 2) {
                        colorButton.setText("3");
                        colorPreset +=1; }
                    else if (colorPreset == 3) {
                        colorButton.setText("");
                        colorPreset +=1; }
                    if (colorPreset >3){
                        colorPreset = 0;
                    }
                    if (tipsEnabled){
                    Toast toast = Toast.makeText(getApplicationContext(), " Long Click : Adjust Color \nShort Click : Change Preset", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP|Gravity.LEFT, (int)colorButton.getX()+70, (int)colorButton.getY()-50);
                    toast.show();
                    }
                }
                break;

            case R.id.rotate_button:
                if (cameraHandler.isOpened()){
                    // Rotation is applied to the view, not to the camera, and only while the
                    // camera is open.
                    if (!rotated){cameraView.setRotation(180.0f);}
                    else{cameraView.setRotation(0);}
                    rotated = !rotated;
                }
                break;

            case R.id.btnConfirm:
                hideAdjustBars();
                // Preset 0 is saved to preset 1, as the Confirm button says; presets 2 and 3 are
                // saved to their own keys.
                if (colorPreset == 0 || colorPreset == 1){
                    // commit writes synchronously before returning. The seven values are whatever
                    // the bars last reported, whether loaded or dragged.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("SP_BRIGHT1", brightValue);
                    editor.putInt("SP_CONTRST1", contrastValue);
                    editor.putInt("SP_HUE1", hueValue);
                    editor.putInt("SP_GAMMA1", gammaValue);
                    editor.putInt("SP_SHARP1", sharpValue);
                    editor.putInt("SP_SATURATN1", saturationValue);
                    editor.putInt("SP_WB1", whiteBalanceValue);
                    editor.commit();
                }
                else if (colorPreset == 2){
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("SP_BRIGHT2", brightValue);
                    editor.putInt("SP_CONTRST2", contrastValue);
                    editor.putInt("SP_HUE2", hueValue);
                    editor.putInt("SP_GAMMA2", gammaValue);
                    editor.putInt("SP_SHARP2", sharpValue);
                    editor.putInt("SP_SATURATN2", saturationValue);
                    editor.putInt("SP_WB2", whiteBalanceValue);
                    editor.commit();
                }
                else if(colorPreset == 3){
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("SP_BRIGHT3", brightValue);
                    editor.putInt("SP_CONTRST3", contrastValue);
                    editor.putInt("SP_HUE3", hueValue);
                    editor.putInt("SP_GAMMA3", gammaValue);
                    editor.putInt("SP_SHARP3", sharpValue);
                    editor.putInt("SP_SATURATN3", saturationValue);
                    editor.putInt("SP_WB3", whiteBalanceValue);
                    editor.commit();
                }
                // Re-enables the colour button that showAdjustBars disabled.
                colorButton.setEnabled(true);
                break;

            case R.id.btnCancel:
                // Cancel hides the bars without saving. Values the bar listeners already sent to
                // the camera stay in effect until changed.
                hideAdjustBars();
                colorButton.setEnabled(true);
                break;

            case R.id.mic_button:
                // The toggle's new state is saved at once, and onCreate restores it, defaulting to
                // on.
                boolean state = micToggle.isChecked();
                prefs.edit().putBoolean("SP_MIC", state).commit();
                break;
        }
        }
    };

    private final OnLongClickListener onLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.info_button:
                // A long press on the info button flips whether tips are shown and confirms the
                // new state in a toast beside the button.
                tipsEnabled = !tipsEnabled;
                Toast toast;
                if (tipsEnabled) {
                    toast = Toast.makeText(getApplicationContext(), "Tips / Messages Enabled", Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(getApplicationContext(), " Tips / Messages Disabled", Toast.LENGTH_SHORT);
                }
                toast.setGravity(Gravity.TOP|Gravity.LEFT, (int)infoButton.getX()+70, (int)infoButton.getY()+50);
                toast.show();
                return true;

            case R.id.color_button: {
                    // A long press on the colour button opens the adjustment bars only when the
                    // camera is open, but the press is consumed either way.
                    if (cameraHandler.isOpened()) {
                        showAdjustBars(); }
                return true;
                }
        }
        // Other views, such as the camera view, fall through to here and leave the long click
        // unconsumed.
        return false;
        }
    };

    //===============================================================================================================
    // ColorCorrection
    //===============================================================================================================
    private void hideAdjustBars() {
    // Hides and disables all seven bars and labels plus Confirm and Cancel on the UI thread, since
    // its callers include the USB listener callbacks.
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
        brightBar.setVisibility(View.INVISIBLE);
        brightLabel.setVisibility(View.INVISIBLE);
        contrastBar.setVisibility(View.INVISIBLE);
        contrastLabel.setVisibility(View.INVISIBLE);
        hueBar.setVisibility(View.INVISIBLE);
        hueLabel.setVisibility(View.INVISIBLE);
        gammaBar.setVisibility(View.INVISIBLE);
        gammaLabel.setVisibility(View.INVISIBLE);
        sharpBar.setVisibility(View.INVISIBLE);
        sharpLabel.setVisibility(View.INVISIBLE);
        saturationBar.setVisibility(View.INVISIBLE);
        saturationLabel.setVisibility(View.INVISIBLE);
        whiteBalanceBar.setVisibility(View.INVISIBLE);
        whiteBalanceLabel.setVisibility(View.INVISIBLE);
        brightBar.setEnabled(false);
        contrastBar.setEnabled(false);
        hueBar.setEnabled(false);
        gammaBar.setEnabled(false);
        sharpBar.setEnabled(false);
        saturationBar.setEnabled(false);
        whiteBalanceBar.setEnabled(false);
        btnConfirm.setVisibility(View.INVISIBLE);
        btnCancel.setVisibility(View.INVISIBLE);
        }
    });
    }

    /**
     * Opens the colour editor for the current preset. It makes the bars and buttons visible,
     * disables the colour button until Confirm or Cancel, labels Confirm with the target preset,
     * loads the preset's saved values into the bars and attaches a listener to each bar that
     * forwards changes to the camera.
     */
    private void showAdjustBars() {
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
            brightBar.setVisibility(View.VISIBLE);
            brightLabel.setVisibility(View.VISIBLE);
            contrastBar.setVisibility(View.VISIBLE);
            contrastLabel.setVisibility(View.VISIBLE);
            hueBar.setVisibility(View.VISIBLE);
            hueLabel.setVisibility(View.VISIBLE);
            gammaBar.setVisibility(View.VISIBLE);
            gammaLabel.setVisibility(View.VISIBLE);
            sharpBar.setVisibility(View.VISIBLE);
            sharpLabel.setVisibility(View.VISIBLE);
            saturationBar.setVisibility(View.VISIBLE);
            saturationLabel.setVisibility(View.VISIBLE);
            whiteBalanceBar.setVisibility(View.VISIBLE);
            whiteBalanceLabel.setVisibility(View.VISIBLE);
            brightBar.setEnabled(true);
            contrastBar.setEnabled(true);
            hueBar.setEnabled(true);
            gammaBar.setEnabled(true);
            sharpBar.setEnabled(true);
            saturationBar.setEnabled(true);
            whiteBalanceBar.setEnabled(true);
            btnConfirm.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
        }
    });
    colorButton.setEnabled(false);
    // Preset 0 has no keys of its own, so Confirm reads "Save default to Preset 1".
    if (colorPreset == 0) {btnConfirm.setText("Save default \nto Preset 1");}
    else {btnConfirm.setText("Save to Preset " + colorPreset);}
    // Preset 0 loads only brightness and contrast, from the "defBright" and "defContrst" keys with
    // 50 as the fallback. The other five bars keep whatever progress they last had.
    if (colorPreset == 0){
        brightBar.setProgress(prefs.getInt("defBright", 50));
        contrastBar.setProgress(prefs.getInt("defContrst", 50));
        Log.e("BL LgPress", "defBright: "+prefs.getInt("defBright", 50)+"  defContrst: "+prefs.getInt("defContrst", 50));
    }
    // Presets 1 to 3 read their numbered keys, and the second argument is the value used when a
    // key is absent. For example, preset 1 with nothing saved opens with brightness 37 and
    // sharpness 100.
    if (colorPreset == 1) {
        brightBar.setProgress(prefs.getInt("SP_BRIGHT1", 37));
        contrastBar.setProgress(prefs.getInt("SP_CONTRST1", 61));
        hueBar.setProgress(prefs.getInt("SP_HUE1", 50));
        gammaBar.setProgress(prefs.getInt("SP_GAMMA1", 35));
        sharpBar.setProgress(prefs.getInt("SP_SHARP1", 100));
        saturationBar.setProgress(prefs.getInt("SP_SATURATN1", 90));
        whiteBalanceBar.setProgress(prefs.getInt("SP_WB1", 55));
    }
    if (colorPreset == 2) {
        brightBar.setProgress(prefs.getInt("SP_BRIGHT2", 56));
        contrastBar.setProgress(prefs.getInt("SP_CONTRST2", 35));
        hueBar.setProgress(prefs.getInt("SP_HUE2", 45));
        gammaBar.setProgress(prefs.getInt("SP_GAMMA2", 43));
        sharpBar.setProgress(prefs.getInt("SP_SHARP2", 67));
        saturationBar.setProgress(prefs.getInt("SP_SATURATN2", 65));
        whiteBalanceBar.setProgress(prefs.getInt("SP_WB2", 45));
    }
    if (colorPreset == 3){
        brightBar.setProgress(prefs.getInt("SP_BRIGHT3", 50));
        contrastBar.setProgress(prefs.getInt("SP_CONTRST3", 50));
        hueBar.setProgress(prefs.getInt("SP_HUE3", 50));
        gammaBar.setProgress(prefs.getInt("SP_GAMMA3", 50));
        sharpBar.setProgress(prefs.getInt("SP_SHARP3", 50));
        saturationBar.setProgress(prefs.getInt("SP_SATURATN3", 50));
        whiteBalanceBar.setProgress(prefs.getInt("SP_WB3", 50));
    }
    brightValue = brightBar.getProgress();
    contrastValue = contrastBar.getProgress();
    hueValue = hueBar.getProgress();
    gammaValue = gammaBar.getProgress();
    sharpValue = sharpBar.getProgress();
    saturationValue = saturationBar.getProgress();
    whiteBalanceValue = whiteBalanceBar.getProgress();

    // The value fields are taken from the bars above, so Confirm stores what the bars show. The
    // listeners are attached only after the progress values are set, so on the first call those
    // setProgress calls do not reach the camera. On later calls the listeners from the previous
    // call are still attached and fire when a value changes.
    brightBar.setMax(100);
    // Each bar listener stores the new value in its field and sends it to the camera, whether the
    // change came from the user or from setProgress on a later opening. With a maximum of 100,
    // values run from 0 to 100.
    brightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        @Override public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            brightValue = progressValue;
            cameraHandler.changeBright(brightValue);
        }
    });
    contrastBar.setMax(100);
    contrastBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        @Override public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            contrastValue = progressValue;
            cameraHandler.changeContrst(contrastValue);
        }
    });
    hueBar.setMax(100);
    hueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        @Override public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            hueValue = progressValue;
            cameraHandler.changeHue(hueValue);
        }
    });
    gammaBar.setMax(100);
    gammaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        @Override public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            gammaValue = progressValue;
            cameraHandler.changeGamma(gammaValue);
        }
    });
    sharpBar.setMax(100);
    sharpBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        @Override public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            sharpValue = progressValue;
            cameraHandler.changeSharp(sharpValue);
        }
    });
    saturationBar.setMax(100);
    saturationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        @Override public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            saturationValue = progressValue;
            cameraHandler.changeSaturatn(saturationValue);
        }
    });
    whiteBalanceBar.setMax(100);
    whiteBalanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        @Override public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            whiteBalanceValue = progressValue;
            cameraHandler.changeWB(whiteBalanceValue);
        }
    });

    }

    //Digital zoom
    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Builds the same vertical aspect correction as updateTransform and multiplies both
            // axes by the accumulated pinch scale, about the screen centre.
            Point displaySize = new Point();
            getWindowManager().getDefaultDisplay().getSize(displaySize);
            float halfWidth = (displaySize.x / 2) * 1.0f, halfHeight = (displaySize.y / 2) * 1.0f;
            float previewRatio = (previewWidth * 1f) / previewHeight;
            float screenRatio = ((displaySize.x * 1f) / displaySize.y);
            float yscale = screenRatio / previewRatio;

            Matrix matrix = new Matrix();
            // The detector's factor is relative to the previous event, so multiplying accumulates
            // the pinch. The clamp keeps the result in 0.7 to 10.0; for example, 9.5 times 1.2
            // gives 11.4, which is stored as 10.0.
            zoomScale *= detector.getScaleFactor();
            zoomScale = Math.max(0.7f, Math.min(zoomScale, 10.0f)); // min, max zoom scales
            matrix.setScale(1.0f * zoomScale, yscale * zoomScale, halfWidth, halfHeight);
            cameraView.setTransform(matrix);

            // Locale.US fixes the decimal point, so a scale of 2.04 shows as "Digital Zoom :
            // +2.0X" whatever the device language.
            String sScale = String.format(Locale.US, "%.1f", zoomScale);
            zoomText.setText("Digital Zoom : +" + sScale + "X");

            return true;
        }
    }
    /**
     * zoomScale holds the pinch scale across gestures and starts at 1.0.
     */
    private float zoomScale = 1.0f, baseScale = 1.0F;
    private Matrix previewMatrix = new Matrix();

    /**
     * The USB callbacks drive the camera life cycle: attach asks for permission, connect opens the
     * camera and starts the preview, disconnect closes it, and detach resets the attached state
     * and the preferences.
     */
    private final USBMonitor.OnDeviceConnectListener usbListener = new USBMonitor.OnDeviceConnectListener() {
    @Override
    public void onAttach(final UsbDevice device) {
        // Only the first filter in R.xml.device_filter is used, and only the first matching device
        // gets a permission request. Nothing happens while the camera is already open or the
        // monitor is unregistered.
        if (!(usbMonitor == null)) {
            if (!cameraHandler.isOpened()) {
                if (usbMonitor.isRegistered()) {
                    final List<DeviceFilter> deviceFilters = DeviceFilter.getDeviceFilters(MainActivity.this, R.xml.device_filter);
                    if (usbMonitor.getDeviceList(deviceFilters.get(0)).toString() != null) {
                        if (!(usbMonitor.getDeviceList(deviceFilters.get(0)).size() == 0)) {
                            // usbCameraAttached limits the permission request and the toast to
                            // once per attachment, until onDetach clears the flag.
                            if (!usbCameraAttached) {
                                usbCameraAttached = true;
                                usbMonitor.requestPermission(usbMonitor.getDeviceList(deviceFilters.get(0)).get(0));
                                Toast toast = Toast.makeText(MainActivity.this, "USB Camera Attached", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                                toast.show();
                            }
                        }
                    }
                }
            }
        }
    }
    @Override
    public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
        // The control block is kept so applyResolution can reopen the same device with a new
        // handler.
        ucb = ctrlBlock;
        cameraHandler.open(ctrlBlock);
        startPreview();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The screen stays on while a camera is connected; onDisconnect clears this flag.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        // After 2.5 seconds the chosen size is checked against the sizes the camera reports. A
        // size that is not listed falls back to 640x480 and the camera is reopened.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cameraHandler.isOpened()) {
                    // The size is looked for as "WxH" text in the camera's size list, for example
                    // "640x480".
                    if (!cameraHandler.getSuppSize().contains(String.valueOf(previewWidth) +"x" + previewHeight)) {
                        Toast.makeText(MainActivity.this, "Camera size " + previewWidth + "x" + previewHeight + " NOT supported, please change resolution", Toast.LENGTH_SHORT).show();
                        previewWidth = 640; previewHeight = 480;
                        applyResolution();
                    }
                }
            }
        }, 2500);
    }

    @Override
    public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
        // The close and the keep-screen-on change are posted to the UI thread, and the UI returns
        // to the disconnected state. Nothing happens when the handler is already gone after
        // onDestroy.
        if (!(cameraHandler == null)) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraHandler.close();
            }
        }, 0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } });
            showDisconnected();
        }
    }


    @Override
    public void onDetach(final UsbDevice device) {
    Toast.makeText(MainActivity.this, "USB Camera Detached ", Toast.LENGTH_SHORT).show();
    // Clearing usbCameraAttached lets the next attach request permission again, and clearing
    // fromGallery makes showDisconnected and onStart show the connect notice.
    usbCameraAttached = false;
    fromGallery = false;
    runOnUiThread(new Runnable() {
        @Override public void run() {
        frameImage.setImageResource(R.drawable.noticeconnectpro64);
        } });
    // Erases every key in the "ColorData" preferences, including the three colour presets and the
    // mic setting; only "firstrun" is written back, as true.
    SharedPreferences.Editor editor = prefs.edit();
    editor.clear();
    editor.putBoolean("firstrun", true);
    editor.commit();
    }

    @Override
    public void onCancel(final UsbDevice device) { showDisconnected(); }

    };

}
