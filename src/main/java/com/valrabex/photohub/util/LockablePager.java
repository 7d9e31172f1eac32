/*
 * A ViewPager that ignores touches while paging is off. setPagingEnabled(false) makes both touch
 * hooks return false without calling the superclass, so the pager neither takes gestures from its
 * children nor swipes pages.
 */
package com.valrabex.photohub.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off, e.g. while its page is zoomed.
 */
public class LockablePager extends ViewPager {
    /**
     * Starts on, so the pager swipes as usual until switched off.
     */
    private boolean mPagingEnabled = true;

    public LockablePager(Context pContext, AttributeSet pAttributes) {
        super(pContext, pAttributes);
    }

    public void setPagingEnabled(boolean pPagingEnabled) {
        mPagingEnabled = pPagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent pEvent) {
        return mPagingEnabled && super.onInterceptTouchEvent(pEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent pEvent) {
        return mPagingEnabled && super.onTouchEvent(pEvent);
    }
}
