/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview), which no Maven registry serves:
 * a small working replacement of the listener the project uses.
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Told of a single tap that lands on the shown photo.
 */
public interface OnPhotoTapListener {

    /**
     * @param view the view tapped
     * @param x    where the tap fell, as a fraction (0..1) of the drawable's width from its left
     * @param y    where the tap fell, as a fraction (0..1) of the drawable's height from its top
     */
    void onPhotoTap(ImageView view, float x, float y);
}
