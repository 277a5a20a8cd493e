package com.lorvivio.mscopespro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    private int drawableOf(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int visibilityOf(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void startsWithoutCameraShowingTheNotice() {
        activity = Robolectric.setupActivity(MainActivity.class);
        for (int id : new int[] {R.id.video_rec_button, R.id.image_capture_button, R.id.reso_button,
                R.id.rotate_button, R.id.color_button, R.id.mic_button, R.id.sbarBright, R.id.btnConfirm}) {
            assertEquals(View.INVISIBLE, visibilityOf(id));
        }
        assertEquals(R.drawable.redousb641q, drawableOf(R.id.usb_refresh_button));
        assertEquals(R.drawable.noticeconnectpro64, drawableOf(R.id.frame_image));
    }
}
