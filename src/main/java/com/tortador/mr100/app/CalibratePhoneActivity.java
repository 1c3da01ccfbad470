/*
 * Shows a phone calibration instructions layout whose OK button returns to the previous screen,
 * and reports resume and pause to AppManager.
 */
package com.tortador.mr100.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;

public class CalibratePhoneActivity extends FragmentActivity implements View.OnClickListener {
	private Button okButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calibreate_phone);
		initViews();
	}

	/**
	 * 初始化界面控件
	 */
	private void initViews() {
		okButton = (Button) findViewById(R.id.okey_btn);
		okButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.okey_btn:
				// The OK button acts as the back key, so leaving follows the normal back
				// navigation.
				onBackPressed();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Balances onActivityResumed() in onResume().
		AppManager.getInstance().onActivityPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();

		AppManager.getInstance().onActivityResumed();
	}
}
