/*
 * Base for activities that expose the most recently created instance as a static Context and track
 * whether they are paused, with the flag set in onPause and cleared in onResume.
 */
package com.tortador.mr100.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

public abstract class HandlerActivity extends Activity {
	/**
	 * Holds the most recently created subclass. Its onDestroy clears it, so
	 * getCurrentContext can return null.
	 */
	protected static HandlerActivity currentActivity = null;
	private boolean paused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
	}

	public static Context getCurrentContext() {
		return currentActivity;
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	/**
	 * 是否在后台
	 */
	public boolean isPaused() {
		return paused;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the reference only if no newer subclass was created since, so destroying an older
		// activity keeps the current one reachable.
		if (currentActivity == this) {
			currentActivity = null;
		}
	}

	public boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
