/*
 * Tracks press and release of the up-down stick. A release resets the throttle to 128, sends that
 * frame and marks the stick released so that UpDownListener holds later moves at 128.
 */
package com.tornerio.touch;

import android.view.MotionEvent;
import android.view.View;

import com.tortador.mr100.app.H264Activity;

import control.CommandSender;

public class UpDownTouchListener implements View.OnTouchListener {
	private H264Activity activity;

	public UpDownTouchListener(H264Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			activity.upDownReleased = false;
			break;
		case MotionEvent.ACTION_UP:
			H264Activity.throttleValue = 128;

			CommandSender.sendFrameAsync();
			activity.upDownReleased = true;
			H264Activity.onStickReleased();
			break;
		case MotionEvent.ACTION_MOVE:
			H264Activity.onStickMoving();
			break;
		default:
			break;
		}
		// Returns false so the stick view still receives the event.
		return false;
	}

}
