/*
 * Replacement for the GestureImageView listener of com.polites.android, which no registry serves:
 * told of each touch, scale and position change of a GestureImageView.
 */
package com.polites.android;

public interface GestureImageViewListener {
	public void onTouch(float x, float y);

	public void onScale(float scale);

	public void onPosition(float x, float y);
}
