/*
 * Lists two calibration videos and opens ShowVideoActivity for the chosen one, passing "level" or
 * "vertical" in the "extra" string. The screen registers with AppManager on create, is removed on
 * destroy, and reports resume and pause in between.
 */
package com.tortador.mr100.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;

public class CalibrationVideoActivity extends Activity implements View.OnClickListener {
	private LinearLayout levelVideoLayout, verticalVideoLayout;
	private LinearLayout backLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppManager.getInstance().addActivity(this);
		// The flag holds the screen on for as long as this window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_calibration_video);

		initViews();

	}

	public void initViews() {
		backLayout = (LinearLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);

		levelVideoLayout = (LinearLayout) findViewById(R.id.level_video);
		verticalVideoLayout = (LinearLayout) findViewById(R.id.vertical_video);

		levelVideoLayout.setOnClickListener(this);
		verticalVideoLayout.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_layout:
				onBackPressed();
				break;
			case R.id.level_video:
				// Both items open the same activity; only the "extra" value tells the two requests
				// apart.
				Intent intent = new Intent();
				intent.putExtra("extra", "level");
				intent.setClass(this, ShowVideoActivity.class);
				startActivity(intent);
				break;
			case R.id.vertical_video:
				intent = new Intent();
				intent.putExtra("extra", "vertical");
				intent.setClass(this, ShowVideoActivity.class);
				startActivity(intent);
				break;

			default:
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppManager.getInstance().onActivityPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppManager.getInstance().onActivityResumed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getInstance().removeActivity(this);
	}
}
