/*
 * Shows the camera settings menu. Tapping an entry either opens a settings screen or sends a
 * factory-restore command to the device over the shared TCP connection. Taps, send outcomes and
 * device replies are all turned into integer codes and posted to one Handler, which shows toasts,
 * starts activities or resets cached camera values. The activity becomes the connection's message
 * listener in onResume, so device replies reach onMessage while this screen is in front. It also
 * registers with AppManager in onCreate and deregisters in onDestroy.
 */
package com.tortador.mr100.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;
import com.tortador.mr100.config.CommandCodes.CommandType;
import com.tortador.mr100.tcp.MessageListener;
import com.tortador.mr100.tcp.TcpControl;
import com.tortador.mr100.util.CommandBuilder;
import com.tortador.mr100.util.Logger;
import com.tortador.mr100.view.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends Activity implements View.OnClickListener,
		MessageListener {

	private LinearLayout backLayout;
	private LinearLayout whiteBalanceLayout;
	private LinearLayout exposureLayout;
	private LinearLayout contrastLayout;
	private LinearLayout brightnessLayout;
	private LinearLayout factoryResetLayout;
	
	/**
	 * Shared singleton connection; its listener is replaced by whichever screen resumes last, so
	 * this screen re-registers on every resume.
	 */
	private TcpControl client;

	private AppManager appManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_camera);
		appManager = AppManager.getInstance();
		appManager.addActivity(this);
		client = TcpControl.getInstance(this);
		initViews();
	
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppManager.getInstance().onActivityPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		client.setListener(this);
		AppManager.getInstance().onActivityResumed();
	}

	/**
	 * Routes a menu code through the handler instead of opening the screen directly, so code 9 can
	 * take its place: with no connection, a brightness tap (8) becomes 9 and only the no-device
	 * notice is shown.
	 */
	public void sendCommandMessage(int what) {
		if (!client.isConnected()) {
			// no device connected
			what = 9;
		}
		handler.sendEmptyMessage(what);
	}
	
	/**
	 * Builds and sends the command on a new thread so the network write stays off the main thread.
	 * The outcome comes back as handler code 0 or 1 and is shown as a toast. para is passed to
	 * CommandBuilder unchanged.
	 */
	public void sendCommand(final int commandName, final int para) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String request = CommandBuilder.buildCommand(commandName, para);
				// 0: sent, 1: send failed
				int id = client.sendCommand(request) ? 0
						: 1;
				handler.sendEmptyMessage(id);
			}
		}).start();
	}

	private void initViews() {
		backLayout = (LinearLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);

		whiteBalanceLayout = (LinearLayout) findViewById(R.id.white_balance_layout);
		whiteBalanceLayout.setOnClickListener(this);
		
		exposureLayout = (LinearLayout) findViewById(R.id.exposure_layout);
		exposureLayout.setOnClickListener(this);
		
		contrastLayout = (LinearLayout) findViewById(R.id.contrast_layout);
		contrastLayout.setOnClickListener(this);
		
		brightnessLayout = (LinearLayout) findViewById(R.id.brightness_layout);
		brightnessLayout.setOnClickListener(this);
		
		factoryResetLayout = (LinearLayout) findViewById(R.id.factory_reset_layout);
		factoryResetLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_layout:
			onBackPressed();
			break;
		case R.id.white_balance_layout:
			sendCommandMessage(5);
			break;
		case R.id.exposure_layout:
			sendCommandMessage(6);
			break;
		case R.id.contrast_layout:
			sendCommandMessage(7);
			break;
		case R.id.brightness_layout:
			sendCommandMessage(8);
			break;
		case R.id.factory_reset_layout:
			// Sent at once rather than through sendCommandMessage; the enum ordinal is the command
			// number, which onMessage maps back with values()[cmd].
			sendCommand(CommandType.CMD_REQ_FACTORY_RESTORE_SET.ordinal(), 0);
			break;
		default:
			break;
		}
	}

	@Override
	public void onMessage(String message) {
		Logger.info("TAG", "upData:" + message);
		if (message.equals("tcp_fail_receive")) {
			handler.sendEmptyMessage(4);
		} else {
			try {
				JSONObject jobj = new JSONObject(message);
				int cmd = Integer.valueOf(jobj.getString("CMD"));
				int result = Integer.valueOf(jobj.getString("RESULT"));

				CommandType[] commandTypes = CommandType.values();
				if (cmd < 0 || cmd >= commandTypes.length) {
					return;
				}
				CommandType commandType = commandTypes[cmd];
				// For any command other than factory restore, msg.what keeps the obtained
				// message's default of 0, which the handler shows as the send-success toast;
				// RESULT is always copied into arg1.
				Message msg = handler.obtainMessage();
				switch (commandType) {
				case CMD_REQ_FACTORY_RESTORE_SET:
					// RESULT 0 means the restore succeeded and gives code 2; any other value gives
					// code 3.
					msg.what = result == 0 ? 2
							: 3;
					break;
				default:
					break;
				}
				msg.arg1 = result;
				handler.sendMessage(msg);
			} catch (JSONException | NumberFormatException e1) {
				e1.printStackTrace();
			}
		}

	}
	
	
	/**
	 * Created during construction on the main thread, so its messages run there and may show
	 * toasts and start activities. Codes come from sendCommandMessage (5–9), sendCommand (0, 1)
	 * and onMessage (2, 3).
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Intent intent;
			switch (msg.what) {
			case 2:
				// factory reset succeeded: restore default image settings
				appManager.getCameraInfo().setWhiteBalance(0);
				appManager.getCameraInfo().setExposure(0);
				appManager.getCameraInfo().setBrightness(0);
				appManager.getCameraInfo().setContrast(0);
				break;
			case 0:
				Toast.makeText(CameraActivity.this, getResources().getString(R.string.server_success), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(CameraActivity.this, getResources().getString(R.string.server_fail), Toast.LENGTH_SHORT).show();
				break;
			case 9:
				LoadingDialog.show(CameraActivity.this, getResources().getText(R.string.no_device), Toast.LENGTH_SHORT);
				break;
			case 5:
				intent = new Intent(CameraActivity.this,WhiteBalanceActivity.class);
				startActivity(intent);
				break;
			case 6:
				intent = new Intent(CameraActivity.this,ExposureActivity.class);
				startActivity(intent);
				break;
			case 7:
				intent = new Intent(CameraActivity.this,ContrastActivity.class);
				startActivity(intent);
				break;
			case 8:
				intent = new Intent(CameraActivity.this,BrightnessActivity.class);
				startActivity(intent);
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in onCreate, so AppManager stops tracking this screen once it is
		// destroyed.
		appManager.removeActivity(this);
	}
}
