/*
 * Small replacement for com.polites.android's GestureImageView, which no registry serves: an
 * ImageView whose image is fitted to the view, zoomed by a pinch and dragged with one finger,
 * all through the image matrix.
 */
package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private GestureImageViewListener mListener;

	private float mStartingScale = 1f;
	private float mScale = 1f;
	private float mX;
	private float mY;
	private float mLastTouchX;
	private float mLastTouchY;

	public GestureImageView(Context pContext) {
		this(pContext, null);
	}

	public GestureImageView(Context pContext, AttributeSet pAttributes) {
		super(pContext, pAttributes);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(pContext, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector pDetector) {
				zoom(pDetector.getScaleFactor(), pDetector.getFocusX(), pDetector.getFocusY());
				return true;
			}
		});
	}

	public void setGestureImageViewListener(GestureImageViewListener pListener) {
		mListener = pListener;
	}

	public float getStartingScale() {
		return mStartingScale;
	}

	public float getScale() {
		return mScale;
	}

	/**
	 * True while the image sits where fitting put it, which is where it is at the starting scale.
	 */
	public boolean isCentered() {
		return Math.abs(mX - centeredX(mScale)) < 0.5f && Math.abs(mY - centeredY(mScale)) < 0.5f;
	}

	/**
	 * Fits the image to the view again, e.g. after the view's size changed.
	 */
	public void redraw() {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		mStartingScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
		mScale = mStartingScale;
		mX = centeredX(mScale);
		mY = centeredY(mScale);
		applyMatrix();
	}

	@Override
	public void setImageDrawable(Drawable pDrawable) {
		super.setImageDrawable(pDrawable);
		redraw();
	}

	@Override
	protected void onSizeChanged(int pWidth, int pHeight, int pOldWidth, int pOldHeight) {
		super.onSizeChanged(pWidth, pHeight, pOldWidth, pOldHeight);
		redraw();
	}

	@Override
	public boolean onTouchEvent(MotionEvent pEvent) {
		mScaleDetector.onTouchEvent(pEvent);
		float x = pEvent.getX();
		float y = pEvent.getY();
		if (mListener != null) {
			mListener.onTouch(x, y);
		}
		switch (pEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastTouchX = x;
				mLastTouchY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				// Only a zoomed image is dragged, by one finger.
				if (!mScaleDetector.isInProgress() && pEvent.getPointerCount() == 1 && mScale > mStartingScale) {
					mX += x - mLastTouchX;
					mY += y - mLastTouchY;
					applyMatrix();
					if (mListener != null) {
						mListener.onPosition(mX, mY);
					}
				}
				mLastTouchX = x;
				mLastTouchY = y;
				break;
		}
		super.onTouchEvent(pEvent);
		return true;
	}

	/**
	 * Scales about the focus point, never below the fitting scale; back at that scale the image is
	 * centred again.
	 */
	private void zoom(float pFactor, float pFocusX, float pFocusY) {
		float scale = Math.max(mStartingScale, mScale * pFactor);
		float applied = scale / mScale;
		mX = pFocusX - (pFocusX - mX) * applied;
		mY = pFocusY - (pFocusY - mY) * applied;
		mScale = scale;
		if (mScale == mStartingScale) {
			mX = centeredX(mScale);
			mY = centeredY(mScale);
		}
		applyMatrix();
		if (mListener != null) {
			mListener.onScale(mScale);
			mListener.onPosition(mX, mY);
		}
	}

	private float centeredX(float pScale) {
		Drawable drawable = getDrawable();
		return drawable == null ? 0 : (getWidth() - drawable.getIntrinsicWidth() * pScale) / 2f;
	}

	private float centeredY(float pScale) {
		Drawable drawable = getDrawable();
		return drawable == null ? 0 : (getHeight() - drawable.getIntrinsicHeight() * pScale) / 2f;
	}

	private void applyMatrix() {
		mMatrix.reset();
		mMatrix.postScale(mScale, mScale);
		mMatrix.postTranslate(mX, mY);
		setImageMatrix(mMatrix);
	}
}
