/*
 * Turns a stream of touch events into drag and fling callbacks on an OnGestureListener.
 * onTouchEvent records the DOWN position and reports movement deltas once the finger has travelled
 * at least the touch slop. On UP it uses a VelocityTracker to decide whether to report a fling.
 * Subclasses choose which pointer is read by overriding getActiveX and getActiveY, and may reset
 * lastX and lastY. setGestureListener has to run before any drag, because the listener is called
 * without a null check.
 */
package com.tortador.mr100.gestures;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class BasicGestureDetector implements GestureDetectorCallbacks{

    /**
     * Set once movement reaches touchSlop, then stays true until the next DOWN, so later moves of
     * any size are reported.
     */
    private boolean isDragging;
    /**
     * Position of the DOWN or of the last reported drag, not of the last event, so small moves add
     * up: with a slop of 8 px, moves of 3 px then 6 px along x give dx 9 on the second event,
     * which starts the drag.
     */
    float lastX;
    float lastY;
    final float touchSlop;
    final float minFlingVelocity;
    private VelocityTracker velocityTracker;
    protected OnGestureListener listener;

    public BasicGestureDetector(Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();
    }

    float getActiveX(MotionEvent event) {
        return event.getX();
    }

    float getActiveY(MotionEvent event) {
        return event.getY();
    }

    @Override
    public boolean isInProgress() {
        return false;
    }

    @Override
    public void setGestureListener(OnGestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // getAction is not masked here, so secondary-pointer actions match no case and are
        // skipped.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                velocityTracker = VelocityTracker.obtain();
                // Without a tracker, drags still work but UP reports no fling.
                if (null != velocityTracker) {
                    velocityTracker.addMovement(ev);
                } else {
                    Log.i("CupcakeGestureDetector", "Velocity tracker is null");
                }

                lastX = getActiveX(ev);
                lastY = getActiveY(ev);
                isDragging = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final float x = getActiveX(ev);
                final float y = getActiveY(ev);
                final float dx = x - lastX;
                final float dy = y - lastY;

                if (!isDragging) {
                    // Use Pythagoras to see if drag length is larger than
                    // touch slop
                    isDragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
                }

                if (isDragging) {
                    listener.onDrag(dx, dy);
                    lastX = x;
                    lastY = y;

                    if (null != velocityTracker) {
                        velocityTracker.addMovement(ev);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                // Recycle Velocity Tracker
                if (null != velocityTracker) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (isDragging) {
                    if (null != velocityTracker) {
                        lastX = getActiveX(ev);
                        lastY = getActiveY(ev);

                        // Compute velocity in pixels per second
                        velocityTracker.addMovement(ev);
                        velocityTracker.computeCurrentVelocity(1000);

                        // The fling test uses the faster axis: vX -30 and vY 500 against a minimum
                        // of 50 give 500, so a fling is sent. Velocities are negated, so a
                        // rightward swipe at 2000 px/s arrives as -2000.
                        final float vX = velocityTracker.getXVelocity(), vY = velocityTracker.getYVelocity();

                        // If the velocity is greater than minFlingVelocity,
                        // perform a fling
                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
                            listener.onFling(lastX, lastY, -vX, -vY);
                        }
                    }
                }

                // Recycle Velocity Tracker
                if (null != velocityTracker) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }
        }
        // Returns true for every action, so the whole event stream is consumed.
        return true;
    }

}
