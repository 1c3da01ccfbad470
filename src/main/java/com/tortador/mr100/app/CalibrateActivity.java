/*
 * Offers a calibration menu: a phone calibration guide, a magnetometer calibration started on the
 * device, and an accelerometer calibration behind a level prompt. Both device calibrations need a
 * live TCP connection; without one only a notification dialog is shown. Commands go through
 * CommandSender, and the accelerometer path also resets both trim values to 32 in H264Activity's
 * static fields and in CacheStore.
 */
package com.tortador.mr100.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;
import com.tortador.mr100.tcp.TcpControl;
import com.tortador.mr100.util.CacheStore;
import com.tornerio.dialog.CalibrationDialog;
import com.tornerio.dialog.ExitTipsDialog;
import com.tornerio.dialog.NotificationDialog;

import control.CommandSender;

public class CalibrateActivity extends FragmentActivity implements View.OnClickListener
 {

    private LinearLayout backLayout;
    private LinearLayout phoneLayout;
    private LinearLayout levelLayout;
    private LinearLayout accLayout;

    // 连接状态
    private TcpControl deviceConnection;
    private int cachedX, cachedY;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_correct);
		initViews();
		AppManager.getInstance().addActivity(this);
        deviceConnection = TcpControl.getInstance(this);
        cachedX = CacheStore.getAileron(this);
        cachedY = CacheStore.getLifting(this);
	}

	/**
	 * 初始化界面控件
	 */
	private void initViews() {

	    backLayout = (LinearLayout) findViewById(R.id.back_layout);
	    backLayout.setOnClickListener(this);

	    levelLayout = (LinearLayout) findViewById(R.id.mag_level_layout);
	    levelLayout.setOnClickListener(this);

		phoneLayout = (LinearLayout) findViewById(R.id.calibration_phone);
		phoneLayout.setOnClickListener(this);

		accLayout = (LinearLayout) findViewById(R.id.acc_calibrate_layout);
		accLayout.setOnClickListener(this);

	}

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.back_layout:
                onBackPressed();
                break;
            case R.id.calibration_phone:
                intent = new Intent(this, CalibratePhoneActivity.class);
                startActivity(intent);
                break;
            case R.id.acc_calibrate_layout:
                handleCalibration(7, R.string.acc_calibrating);
                break;
            case R.id.mag_level_layout:
                handleCalibration(5, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Code 5 sends the command at once and opens the geomagnetism animation screen, passing this
     * screen's name in the "extra" string; any other code shows the level prompt, whose confirm
     * sends 7 whatever commandCode was.
     */
    public void handleCalibration(int commandCode, int loadingMessageResId) {
        if(deviceConnection.isConnected()) {
            if(commandCode == 5) {
                CommandSender.setFlagAndSendTimed(commandCode);

                // 前往地磁校准的动画
                Intent intent = new Intent();
                intent.putExtra("extra", "CalibrateActivity");
                intent.setClass(CalibrateActivity.this, GeomagnetismCalibrationActivity.class);
                startActivity(intent);
            } else {
                // 先显示一个水平提示，然后开始校准加速度。
                levelDialog = new ExitTipsDialog();
                levelDialog.setMessage(getResources().getString(R.string.level));
                levelDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                levelDialog.setConfirmListener(new ExitTipsDialog.ExitTipsListener() {
                    @Override
                    public void onConfirm() {
                        // 发送加速度校准的指令，显示加速度校准提示。
                        CommandSender.setFlagAndSendTimed(7);
                        accDialog = new CalibrationDialog();
                        accDialog.setMessageResId(R.string.acc_calibrating);
                        accDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                        accDialog.show(getSupportFragmentManager(), "fix_type");
                        // 重置微调值并发送
                        H264Activity.aileronTrim = 32;
                        H264Activity.liftingTrim = 32;
                        CacheStore.setAileron(CalibrateActivity.this, 32);
                        CacheStore.setLifting(CalibrateActivity.this, 32);
                        CommandSender.sendFrameAsync();
                    }
                });
                levelDialog.setCancelListener(new ExitTipsDialog.ExitTipsListener() {
                    @Override
                    public void onConfirm() {
                    levelDialog.dismiss();
                    }
                });
            levelDialog.show(getSupportFragmentManager(), "fix_type");
            }
        } else {
            // Without a connection neither calibration is started and nothing is sent.
            NotificationDialog nd = new NotificationDialog();
            nd.setMessage(getResources().getString(R.string.no_device));
            nd.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
            nd.show(getSupportFragmentManager(), "fix_type");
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
    /**
     * Kept as fields so the cancel listener can dismiss levelDialog; each accelerometer request
     * replaces both.
     */
    private ExitTipsDialog levelDialog;
    private CalibrationDialog accDialog;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getInstance().removeActivity(this);
	}
}
