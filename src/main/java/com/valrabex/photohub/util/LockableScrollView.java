/*
 * A ScrollView that ignores touches while scrolling is off. setScrollingEnabled(false) makes both
 * touch hooks return false without calling the superclass, so the view neither steals drags from
 * its children nor scrolls.
 */
package com.valrabex.photohub.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView whose scrolling can be switched off.
 */
public class LockableScrollView extends ScrollView {
    /**
     * Starts on, so the view scrolls as usual until switched off.
     */
    private boolean mScrollingEnabled = true;

    public LockableScrollView(Context pContext, AttributeSet pAttributes) {
        super(pContext, pAttributes);
    }

    public void setScrollingEnabled(boolean pScrollingEnabled) {
        mScrollingEnabled = pScrollingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent pEvent) {
        return mScrollingEnabled && super.onInterceptTouchEvent(pEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent pEvent) {
        return mScrollingEnabled && super.onTouchEvent(pEvent);
    }
}
