package com.tortador.mr100.gestures;

/**
 * Fling velocities arrive negated and in pixels per second. The start point passed with a fling is
 * the pointer position at release.
 */
public interface OnGestureListener {

    /**
     * onDrag: (dx, dy)
     *
     * dx -- the change in X since the most recent event
     *
     * dy The change in Y since the most recent event
     */
    void onDrag(float dx, float dy);

    /**
     * (velocityX, velocityY)
     *
     */
    void onFling(float startX, float startY, float velocityX, float velocityY);
    /**
     * onScale: (scaleFactor, focusX, focusY)
     *
     * scaleFactor The change in scale factor since the previous event.
     *
     * focusX The X coordinate of the current focal point.
     *
     * focusY The Y coordinate of the current focal point.
     */
    void onScale(float scaleFactor, float focusX, float focusY);

}
