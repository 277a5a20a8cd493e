/*
 * Stand-in for the UVC camera library's preview view: a TextureView that keeps an aspect ratio.
 * Where the host gives the view no SurfaceTexture of its own, as Robolectric does, it makes one on
 * resume so that the preview has a surface.
 */
package com.serenegiant.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

public class UVCCameraTextureView extends TextureView {

    private float aspectRatio = -1;

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Keeps the view at this width / height ratio when it is measured. */
    public void setAspectRatio(float ratio) {
        aspectRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            // Padding is not taken off here, whereas the library's view subtracts it before
            // fitting the ratio.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (width > height * aspectRatio) {
                width = (int) (height * aspectRatio);
            } else {
                height = (int) (width / aspectRatio);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void onResume() {
        if (getSurfaceTexture() == null) {
            setSurfaceTexture(new SurfaceTexture(0));
        }
    }

    /** The surface texture stays for the next resume. */
    public void onPause() {
    }
}
