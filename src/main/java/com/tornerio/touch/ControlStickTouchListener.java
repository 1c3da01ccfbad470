/*
 * Tracks press and release of the direction stick. A release recentres roll and pitch, sends that
 * frame and marks the stick released so that ControlStickListener zeroes later moves.
 */
package com.tornerio.touch;

import android.view.MotionEvent;
import android.view.View;

import com.tortador.mr100.app.H264Activity;

import control.CommandSender;

public class ControlStickTouchListener implements View.OnTouchListener {

    private H264Activity activity;

    public ControlStickTouchListener(H264Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Cleared on press so that moves from this touch reach the stick values again.
                activity.stickReleased = false;
                break;
            case MotionEvent.ACTION_UP:
                // 松开时摇杆回中
                H264Activity.rollValue = 0;
                H264Activity.pitchValue = 0;
                CommandSender.sendFrameAsync();
                activity.stickReleased = true;
                H264Activity.onStickReleased();
                break;
            case MotionEvent.ACTION_MOVE:
                H264Activity.onStickMoving();
                break;
            default:
                break;
        }

        // Returning false leaves the event unconsumed, so the stick view's own touch handling
        // still runs.
        return false;
    }

}
