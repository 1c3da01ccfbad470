/*
 * Loads a fixed set of view animations once and hands the same Animation objects back on every
 * request. The constructor inflates nine animations from XML resources and builds three more in
 * code: an endlessly repeating alpha flash and two vertical slides. getInstance keeps one static
 * instance, created on its first call, so all callers share these objects and any state an
 * Animation carries between runs, such as a listener or its start time.
 */
package com.tortador.mr100.util;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import com.tortador.mr100.R;

public class AnimationProvider {
	/**
	 * Set by the first getInstance call and never cleared here; the constructor itself does not
	 * assign it.
	 */
	private static AnimationProvider instance;
	public AnimationProvider(Context context) {

		uptodownEnter = AnimationUtils.loadAnimation(context,R.anim.uptodown_enter);
		uptodownExit = AnimationUtils.loadAnimation(context,R.anim.uptodown_exit);
		downtoupEnter = AnimationUtils.loadAnimation(context,R.anim.downtoup_enter);
		downtoupExit = AnimationUtils.loadAnimation(context,R.anim.downtoup_exit);
		leftEnter = AnimationUtils.loadAnimation(context,R.anim.left_enter);
		leftExit = AnimationUtils.loadAnimation(context,R.anim.left_exit);
		rightEnter = AnimationUtils.loadAnimation(context,R.anim.right_enter);
		rightExit = AnimationUtils.loadAnimation(context,R.anim.right_exit);
		scanRotate = AnimationUtils.loadAnimation(context,R.anim.scan_rotate);

		// Endless fade from opaque to transparent and back
		alphaFlash = new AlphaAnimation(1.0f, 0.0f);
		// Each leg lasts 500 ms, so with reverse repeat one full opaque-transparent-opaque cycle
		// takes 1000 ms.
		alphaFlash.setDuration(500);

		alphaFlash.setInterpolator(new LinearInterpolator());
		// With INFINITE the flash never ends on its own; it keeps running until the view's
		// animation is cleared or cancelled.
		alphaFlash.setRepeatCount(Animation.INFINITE);
		alphaFlash.setRepeatMode(Animation.REVERSE);

		// Y runs from 0 to -1 times the view's own height, so a 200 px tall view moves 200 px up
		// over 300 ms while X stays at 0.
		slideUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				0, Animation.RELATIVE_TO_SELF, -1);
		slideUp.setDuration(300);

		// The mirror of slideUp: it starts one own height above the resting place and moves down
		// to 0.
		slideDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				-1, Animation.RELATIVE_TO_SELF, 0);
		slideDown.setDuration(300);
	}
	/**
	 * Only the Context of the first call is used to load the resources; later calls return the
	 * cached instance whatever Context they pass.
	 */
	public static AnimationProvider getInstance(Context context) {
		if(instance==null) {
			instance = new AnimationProvider(context);
		}
		return instance;
	}
	
	public Animation getUptodownEnter() {
		return uptodownEnter;
	}
	public Animation getUptodownExit() {
		return uptodownExit;
	}
	public Animation getDowntoupEnter() {
		return downtoupEnter;
	}
	public Animation getDowntoupExit() {
		return downtoupExit;
	}
	public Animation getLeftEnter() {
		return leftEnter;
	}   
	public Animation getLeftExit() {
		return leftExit;
	}   
	public Animation getRightEnter() {
		return rightEnter;
	}   
	public Animation getRightExit() {
		return rightExit;
	}            
	public Animation getScanRotate() {
		return scanRotate;
	}   

	public Animation getAlphaFlash() {
		return alphaFlash;
	}
	
	private Animation uptodownEnter;
	private Animation uptodownExit;
	private Animation downtoupEnter;
	private Animation downtoupExit;
	private Animation leftEnter;
	private Animation leftExit;
	private Animation rightEnter;
	private Animation rightExit; 
	private Animation scanRotate;

	private Animation alphaFlash;
	private Animation slideUp;
	private Animation slideDown;	
}
