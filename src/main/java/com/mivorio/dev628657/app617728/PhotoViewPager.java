/*
 * A ViewPager with one extra field that other code reads and writes; it adds no behavior of its
 * own.
 */
package com.mivorio.dev628657.app617728;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Animation;

/**
 * The photo pager of Gallery91525_Content.
 */
public class PhotoViewPager extends ViewPager {

    /** A caption animation waiting for the current page; a page change drops it. */
    Animation pendingAnimation;

    public PhotoViewPager(Context context) {
        super(context);
    }

    /**
     * The constructor used when the pager is inflated from a layout.
     */
    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
