/*
 * Common contract for the detectors: feed touch events, set the listener, ask whether scaling is
 * under way.
 */
package com.tortador.mr100.gestures;

import android.view.MotionEvent;

public interface GestureDetectorCallbacks {

    public boolean isInProgress();

    public void setGestureListener(OnGestureListener listener);

    public boolean onTouchEvent(MotionEvent ev);

}
