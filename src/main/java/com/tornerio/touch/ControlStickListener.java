/*
 * Turns each joystick move into roll and pitch on H264Activity and sends a control frame.
 */
package com.tornerio.touch;

import com.tortador.mr100.app.H264Activity;
import com.tortador.mr100.view.JoystickControlView;

import control.CommandSender;

public class ControlStickListener implements JoystickControlView.JoystickMoveListener {

	private H264Activity activity;

	public ControlStickListener(H264Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onMove(float x, float y) {
		H264Activity.rollValue = (int) x;
		H264Activity.pitchValue = (int) y;
		// Once the touch listener marks the stick released, late moves still send a frame, but
		// with both axes at zero.
		if (activity.stickReleased) {
			H264Activity.rollValue = 0;
			H264Activity.pitchValue = 0;
		}
		CommandSender.sendFrameAsync();
	}

}
