/*
 * A span that puts the typeface held in PhotoHubApplication.Fonts.ROBOTO_CONDENSED on the paint
 * both for drawing and for measuring, so text widths are computed with the same font that draws
 * them.
 */
package com.valrabex.photohub.util;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.valrabex.photohub.PhotoHubApplication;

/**
 * Draws its text in the condensed font the application loaded at start.
 */
public class RobotoCondensedTypefaceSpan extends MetricAffectingSpan {

    public RobotoCondensedTypefaceSpan(Context pContext) {
    }

    @Override
    public void updateDrawState(TextPaint pPaint) {
        pPaint.setTypeface(PhotoHubApplication.Fonts.ROBOTO_CONDENSED);
    }

    @Override
    public void updateMeasureState(TextPaint pPaint) {
        pPaint.setTypeface(PhotoHubApplication.Fonts.ROBOTO_CONDENSED);
    }
}
