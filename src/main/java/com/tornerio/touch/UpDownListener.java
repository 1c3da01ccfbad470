/*
 * Turns each move of the up-down stick into H264Activity.throttleValue and sends a control frame.
 */
package com.tornerio.touch;

import com.tortador.mr100.app.H264Activity;
import com.tortador.mr100.view.JoystickUpDownView;
import com.tornerio.share2.Logger;

import control.CommandSender;

public class UpDownListener implements JoystickUpDownView.UpDownMoveListener {
	private H264Activity activity;

	public UpDownListener(H264Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onMove(float x, float y) {
		Logger.log("onUpDownMoveChange  x:" + x + "/y:" + y);

		H264Activity.throttleValue = (int) y;
		// After release the throttle is held at 128, the same value UpDownTouchListener writes on
		// release.
		if (activity.upDownReleased) {
			H264Activity.throttleValue = 128;
		}
		CommandSender.sendFrameAsync();
	}

}
