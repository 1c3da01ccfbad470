/*
 * Picks a detector by platform API level and attaches the listener. Below 5 it uses single-pointer
 * BasicGestureDetector, below 8 multi-pointer PointerGestureDetector, and otherwise
 * ScaleGestureDetectorCompat, which adds pinch scaling.
 */
package com.tortador.mr100.gestures;

import android.content.Context;
import android.os.Build;

public final class GestureDetectorFactory {

    public static GestureDetectorCallbacks create(Context context, OnGestureListener listener) {
        GestureDetectorCallbacks gestureDetector;
        final int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < 5) {
            gestureDetector = new BasicGestureDetector(context);
        } else if (sdkVersion < 8) {
            gestureDetector = new PointerGestureDetector(context);
        } else {
            gestureDetector = new ScaleGestureDetectorCompat(context);
        }

        gestureDetector.setGestureListener(listener);
        return gestureDetector;
    }

}
