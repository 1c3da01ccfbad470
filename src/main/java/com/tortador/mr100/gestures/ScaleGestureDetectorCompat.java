/*
 * Adds pinch scaling on top of pointer tracking. Each event goes first to a platform
 * ScaleGestureDetector, whose listener forwards the scale factor and focal point to the shared
 * listener. The same event then goes on to the drag and fling handling. isInProgress reports the
 * platform detector's state.
 */
package com.tortador.mr100.gestures;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ScaleGestureDetectorCompat extends PointerGestureDetector{
    protected final ScaleGestureDetector scaleDetector;

    public ScaleGestureDetectorCompat(Context context) {
        super(context);
        ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();

                // Returning false leaves the event unhandled, so the platform detector keeps
                // gathering movement instead of resetting its baseline.
                if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor))
                    return false;

                listener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning true lets every scale gesture start.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        };

        scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }

    @Override
    public boolean isInProgress() {
        return scaleDetector.isInProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The platform detector's return value is dropped; the result comes from the base chain.
        scaleDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

}
