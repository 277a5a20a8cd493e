/*
 * An ImageView with only the one-argument constructor, so it can be built in code but not inflated
 * from XML.
 */
package com.lorvivio.mscopespro;

import android.content.Context;
import android.widget.ImageView;

/**
 * One page of ShowImage: the image, fitted to the page.
 */
public class Scrollable extends ImageView {

    public Scrollable(Context context) {
        super(context);
    }
}
