/*
 * A ViewPager subclass that adds no behaviour; its one constructor, used when the layout is
 * inflated, only passes through.
 */
package com.lorvivio.mscopespro;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager of ShowImage's layout.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
