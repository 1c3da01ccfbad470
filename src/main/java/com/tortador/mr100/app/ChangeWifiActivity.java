/*
 * Lets the user change the Wi-Fi name and password of the connected device, then moves the phone
 * onto the renamed network. checkInput validates the fields, sendWifiChange sends the SSID command
 * on a worker thread, and onMessage turns the device's JSON reply into handler codes. On success
 * the handler stores the new values in AppManager's camera info and starts ConnectWifiThread. That
 * thread keeps adding and enabling the new network each second until one of two things happens.
 * Either WifiConnectChangedReceiver sees the phone connected to newSsid and clears the shared
 * connecting flag, or onPause stops the thread.
 */
package com.tortador.mr100.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;
import com.tortador.mr100.config.CommandCodes.CommandType;
import com.tortador.mr100.tcp.MessageListener;
import com.tortador.mr100.tcp.TcpControl;
import com.tortador.mr100.tcp.WifiHelper;
import com.tortador.mr100.util.CommandBuilder;
import com.tortador.mr100.util.Logger;
import com.tortador.mr100.util.StringUtil;
import com.tortador.mr100.view.LoadingDialog;
import com.tornerio.dialog.NotificationDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeWifiActivity extends FragmentActivity implements
View.OnClickListener, MessageListener {

	private LinearLayout backLayout;

	private EditText ssidEdit;
	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	
	private Button modifyButton;

	private NotificationDialog progressDialog;

	private TcpControl tcpClient;
	private AppManager appManager;
	
	private WifiHelper wifiHelper;
	private WifiConnectChangedReceiver wifiReceiver;
	private IntentFilter wifiFilter;
	private String oldPassword;
	private String newPassword;
	private String newSsid;
	/**
	 * Shared between the connect thread and the broadcast receiver. It is set true when
	 * reconnection begins and cleared once the phone reports a connection to newSsid; volatile so
	 * the thread's loop sees the change.
	 */
	private volatile boolean connecting = false;
	/**
	 * Holds at most one live reconnection thread. Every place that replaces or drops it first
	 * clears running and interrupts it.
	 */
	private ConnectWifiThread connectThread;
	private boolean sending = false;
	private boolean waiting = false;
	/**
	 * Id of the saved network matching the camera's Wi-Fi name when the screen was created; it is
	 * passed to ConnectWifiThread for building its configuration.
	 */
	private int networkId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_wifi);
		appManager = AppManager.getInstance();
		appManager.addActivity(this);
		tcpClient = TcpControl.getInstance(this);
		wifiFilter = new IntentFilter();
		wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wifiReceiver = new WifiConnectChangedReceiver();
		wifiHelper = WifiHelper.getInstance(getApplicationContext());

		// Registered here and unregistered in onDestroy, so connection changes are still heard
		// while the activity is paused.
		registerReceiver(wifiReceiver, wifiFilter);
		initViews();
		networkId = wifiHelper.getNetworkId(appManager.getCameraInfo().getWifiName());
	}
	
	public void initViews() {
		backLayout = (LinearLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);
		
		ssidEdit = (EditText) findViewById(R.id.et_name);
		ssidEdit.addTextChangedListener(new ValidCharWatcher(ssidEdit));
		oldPasswordEdit = (EditText) findViewById(R.id.old_password_et);
		newPasswordEdit = (EditText) findViewById(R.id.new_password_et);
		newPasswordEdit.addTextChangedListener(new ValidCharWatcher(newPasswordEdit));

		modifyButton = (Button) findViewById(R.id.modify_btn);
		modifyButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The SSID field is reloaded from the cached camera info on every resume, which overwrites
		// any unsaved edit to it.
		ssidEdit.setText(appManager.getCameraInfo().getWifiName());
		tcpClient.setListener(this);
		AppManager.getInstance().onActivityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppManager.getInstance().onActivityPaused();
		// Clearing running ends the reconnection loop, and interrupt cuts short its one-second
		// sleep.
		if (connectThread != null) {
			connectThread.running = false;
			connectThread.interrupt();
			connectThread = null;
		}
		dismissProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wifiReceiver);
		appManager.removeActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_layout:
			onBackPressed();
			break;
		case R.id.modify_btn:
			if (checkInput()) {
				onSubmit();
				sendWifiChange(ssidEdit.getText().toString(), newPasswordEdit.getText().toString());
			}
			break;

		default:
			break;
		}
	}

	public void onSubmit() {
	}
	
	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Also stores the three field values in newSsid, oldPassword and newPassword, which the
	 * success handler reuses later. Both password fields need at least 8 characters and must be
	 * equal, acting as entry and confirmation. For example, "abcdefgh" in both passes, while
	 * "abcdefg" fails on length. A password and SSID identical to the cached ones are refused as
	 * needing no change.
	 */
	public boolean checkInput() {
		boolean result = false;
		newSsid = ssidEdit.getText().toString();
		oldPassword = oldPasswordEdit.getText().toString();
		newPassword = newPasswordEdit.getText().toString();
		Logger.info("CWifiActivity", "checkEditText" + newSsid + "//" + oldPassword + "///" +
		        newPassword+ "////" +appManager.getCameraInfo().getWifiName());
		if (newPassword.length() < 8 || oldPassword.length() < 8) {
			Toast.makeText(this, getText(R.string.check_password_number), Toast.LENGTH_SHORT).show();
		} else if (newPassword.length() < 8 || oldPassword.length() < 8) {
			Toast.makeText(this, getText(R.string.check_password_number), Toast.LENGTH_SHORT).show();
		} else if (!oldPassword.equals(newPassword)) {
			LoadingDialog.show(this, getText(R.string.entered_passwords_differ), Toast.LENGTH_SHORT);
		} else if (newPassword.equals(appManager.getCameraInfo().getWifiPassword())
		        && ssidEdit.getText().toString().equals(appManager.getCameraInfo().getWifiName())) {
			LoadingDialog.show(this, getText(R.string.dont_need_modify), Toast.LENGTH_SHORT);
		} else {
			result = true;
		}

		return result;
	}
	
	/**
	 * Strips disallowed characters as the user types. Setting the filtered text fires
	 * onTextChanged again, but that second pass finds nothing to remove, so it stops there. The
	 * cursor is then placed at the end of the shortened text.
	 */
	class ValidCharWatcher implements TextWatcher {
		private EditText editText;
		
		public ValidCharWatcher(EditText et) {
			editText = et;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String originalText = editText.getText().toString();
			String newText = ChangeWifiActivity.filterInvalidChars(originalText.toString());
			
			if(!originalText.equals(newText)) {
				editText.setText(newText);
				editText.setSelection(newText.length());
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}	
	}
	
	/**
	 * A negated character class: it matches anything that is not an ASCII letter, digit or one of
	 * the listed symbols, so spaces and non-ASCII letters are removed.
	 */
	private static String invalidChars = "[^a-zA-Z0-9!#$%&'()*+\\-_,./:;<=>?@|{}^~]";
	/**
	 * Every match is deleted and surrounding whitespace is trimmed; for example, "my wifi!"
	 * becomes "mywifi!". The pattern is compiled again on each call.
	 */
	public static String filterInvalidChars(String text) {
		Pattern pattern = Pattern.compile(invalidChars);
		Logger.verbose("CWifiActivity", "" + pattern);
		Matcher matcher = pattern.matcher(text);
		return matcher.replaceAll("").trim();
	}

	/**
	 * Sends SSID and password together in one CMD_REQ_NET_SSID request on a new thread. Code 8
	 * only reports that the write succeeded; the device's verdict arrives later through onMessage
	 * as code 4 or 5.
	 */
	public void sendWifiChange(final String ssid, final String password) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String request = CommandBuilder.buildWifiCommand(CommandType.CMD_REQ_NET_SSID.ordinal(), ssid, password);
				// 8: change sent, 1: no response from server
				int id = tcpClient.sendCommand(request) ? 8
						: 1;
				handler.sendEmptyMessage(id);
			}
		}).start();
	}

	/**
	 * Runs on the main thread. Codes come from sendWifiChange (1, 8) and onMessage (4–7, 9).
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				// device accepted the new SSID: keep it, then reconnect to it
				Logger.debug("CWifiActivity", "MSG_CHANGE_WIFI_SUCCESS");
				// Any earlier reconnection thread is stopped first, so only one loop drives the
				// Wi-Fi manager.
				if (connectThread != null) {		
					connectThread.running = false;
					connectThread.interrupt();
					connectThread = null;
				}
				dismissProgress();
				ssidEdit.setText(newSsid);
				// Both password fields now hold the new password, so an immediate resubmit passes
				// the equality check but is refused as unchanged.
				oldPasswordEdit.setText(newPassword);
				newPasswordEdit.setText(newPassword);
				appManager.getCameraInfo().setWifiName(newSsid);
				appManager.getCameraInfo().setWifiPassword(newPassword);
				Toast.makeText(
						ChangeWifiActivity.this,
						getResources().getString(
								R.string.modify_successfully),
						Toast.LENGTH_SHORT).show();
				Logger.info("CWifiActivity", "connectWifiThread.start");
				connecting = true;
				// Reads back the values just set, i.e. newSsid and newPassword, together with the
				// network id found in onCreate.
				connectThread = new ConnectWifiThread(ssidEdit.getText().toString(),newPasswordEdit.getText().toString(),networkId);
				connectThread.start();
				break;
			case 1:
				sending = waiting = false;
				Toast.makeText(ChangeWifiActivity.this,
						getResources().getString(R.string.server_respond),
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
			case 7:
				Toast.makeText(ChangeWifiActivity.this,
						getResources().getString(R.string.change_fail) + msg.arg1,
						Toast.LENGTH_SHORT).show();
				break;
			case 9:
				Logger.info("CWifiActivity", " MSG_TCP_FAIL_RECEIVE");
				break;
			}
		};
	};
	
	class ConnectWifiThread extends Thread {
		private String ssid;
		private String password;
		private int networkId;
		private volatile boolean running;
		public ConnectWifiThread(String ssid, String password, int networkId) {
			super();
			this.ssid = ssid;
			this.password = password;
			this.networkId = networkId;
			this.running = true;
		}
		
		@Override
        public void run() {
			// Id of the network to enable; it stays -1 until a pass runs with Wi-Fi enabled.
			int enable = -1;
			String beforeSSID = wifiHelper.getConnectionInfo().getSSID().toString();
			WifiConfiguration wifiConfig = wifiHelper.createConfiguration(ssid, password,networkId);
			// Repeats while both flags hold. The receiver clears connecting on a successful join;
			// onPause or the success handler clears running.
			while (running && connecting) {
				if (wifiHelper.getWifiManager().getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				    WifiConfiguration config = wifiHelper.findConfiguration(ssid);
					if (config != null) {
						// a saved network of that name keeps its old password: give it the new one
						// (where the phone lets this app change it)
						wifiConfig.networkId = config.networkId;
						int updated = wifiHelper.getWifiManager().updateNetwork(wifiConfig);
						// If updateNetwork refuses and returns -1, the saved entry's existing id
						// is enabled as it is.
						enable = updated != -1 ? updated : config.networkId;
					} else {
						// With no saved entry of that name, the configuration is added as a new
						// network and the id addNetwork returns is enabled.
						enable = wifiHelper.addNetwork(wifiConfig);
					}
					Logger.info("CWifiActivity", "enable:" + wifiHelper.enableNetwork(enable) + " " + wifiConfig.SSID + " "+ networkId);
					// An interrupt from onPause or the success handler lands here and ends the
					// wait early; the loop condition then decides whether to stop.
					try {
						sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
        }
	}
	
	public class WifiConnectChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo info = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// getSSID normally returns the name wrapped in double quotes, so they are stripped
				// before comparing with the plain newSsid. Clearing connecting ends
				// ConnectWifiThread's loop at its next check.
				if (connecting
						&& info.getState().equals(NetworkInfo.State.CONNECTED)
						&& StringUtil.stripQuotes(wifiHelper.getConnectionInfo().getSSID().toString()).equals(
								newSsid)) {
					connecting = false;
				}
			}
		}
	}

	@Override
	public void onMessage(String message) {
		Logger.info("CWifiActivity", "upData:" + message);
		if (message.equals("tcp_fail_receive")) {
			handler.sendEmptyMessage(9);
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
				Message msg = handler.obtainMessage();
				switch (commandType) {
				case CMD_REQ_NET_SSID:
					msg.what = result == 0 ? 4
							: 5;
					break;
				case CMD_REQ_NET_PASSWORD:
					msg.what = result == 0 ? 6
							: 7;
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
}
