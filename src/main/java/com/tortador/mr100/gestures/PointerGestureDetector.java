/*
 * Extends the basic detector to follow one chosen finger in multi-touch streams. Before passing
 * each event to the base class, onTouchEvent updates the active pointer id. When the active finger
 * lifts, it hands off to another finger. The id is then turned into the index that getActiveX and
 * getActiveY read.
 */
package com.tortador.mr100.gestures;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class PointerGestureDetector extends BasicGestureDetector{

    /**
     * INVALID_POINTER_ID marks that no gesture is under way.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private int activePointerIndex = 0;

    public PointerGestureDetector(Context context) {
        super(context);
    }

    @Override
    float getActiveX(MotionEvent event) {
        // Any exception, such as from an index of -1 returned by findPointerIndex, falls back to
        // the event's first pointer.
        try {
            return event.getX(activePointerIndex);
        } catch (Exception e) {
            return event.getX();
        }
    }

    @Override
    float getActiveY(MotionEvent event) {
        try {
            return event.getY(activePointerIndex);
        } catch (Exception e) {
            return event.getY();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex = ev.getActionIndex();
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // If the lifted finger is at index 0, the finger at index 1 takes over;
                    // otherwise index 0 does. lastX and lastY move to the new finger, so the next
                    // delta is not a jump between fingers.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(newPointerIndex);
                    lastX = ev.getX(newPointerIndex);
                    lastY = ev.getY(newPointerIndex);
                }
                break;
        }

        // Runs for every action, including UP, where the invalid id makes it look up pointer id 0
        // instead.
        activePointerIndex = ev.findPointerIndex(activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId
                : 0);
        return super.onTouchEvent(ev);
    }

}
