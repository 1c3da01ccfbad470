/*
 * Turns horizontal drags on a view into the static H264Activity.yawValue and asks CommandSender
 * for a frame after each change. The offset is measured from the down position kept in downX, so
 * wherever the finger lands counts as centre.
 */
package com.tortador.mr100.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.tortador.mr100.app.H264Activity;

import control.CommandSender;

/**
 * The main screen's touch area for turning (yaw): a sideways drag from where the finger went down
 * turns the drone, -127 (full left) to 127 (full right) at a quarter of the area's width; lifting
 * the finger stops the turn. Each change is sent in the next control frame.
 */
public class TouchControlView extends FrameLayout {

    private H264Activity activity;
    private float downX;

    public TouchControlView(Context context) {
        super(context);
    }

    public TouchControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lets the given view's touches steer the yaw of the activity's control frames.
     */
    public void bind(H264Activity activity, TouchControlView view) {
        this.activity = activity;
        // The listener goes on the view passed in, which need not be this one.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The max with 1 keeps a zero-width view from causing a division by zero.
                        float span = Math.max(1f, v.getWidth() / 4f);
                        // For example, with a width of 800 the span is 200, and a 100 px drag
                        // right gives round(63.5) = 64. A drag past 200 px is clamped to 127.
                        int yaw = Math.round((event.getX() - downX) * 127 / span);
                        H264Activity.yawValue = Math.max(-127, Math.min(127, yaw));
                        CommandSender.sendFrameAsync();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Release and cancel both return the yaw to 0 and send it at once.
                        H264Activity.yawValue = 0;
                        CommandSender.sendFrameAsync();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }
}
