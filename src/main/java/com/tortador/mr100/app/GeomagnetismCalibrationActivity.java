/*
 * Shows the magnetometer calibration videos and, unless started with the extra "help", follows a
 * two-phase calibration (horizontal, then vertical) whose state comes from static fields of
 * H264Activity. A background thread polls those fields every 100 ms and posts messages to
 * CalibrationHandler. On the UI thread that handler updates the texts, swaps the video and stores
 * the result through CacheStore. Clearing running, from the return button or onDestroy, makes
 * every polling loop exit. playLoop tells onCompletion whether to replay the current video, and
 * videoIndex picks which of the two plays.
 */
package com.tortador.mr100.app;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;
import com.tortador.mr100.util.CacheStore;
import com.tortador.mr100.util.Logger;
import com.tornerio.dialog.NotificationDialog;
import control.CommandSender;

import java.util.ArrayList;
import java.util.List;

/**
 * 地磁校准界面
 */

public class GeomagnetismCalibrationActivity extends FragmentActivity implements MediaPlayer.OnCompletionListener {
	/* UI  */
	private VideoView videoView; 	// 播放视频控件
	private RelativeLayout videoLayout; // 播放视频布局
	private TextView calibrationText; // 校准进度文字
	private TextView levelCalibrationText; // 校准状态文字
	private LinearLayout returnLayout; // 返回按钮布局
	private NotificationDialog dialog = null;
	int savedPosition = 0;
	private boolean seekToSavedPosition = false;
	private boolean resume = false;
	private  int videoIndex = 0;
	private boolean playLoop = true;
	private boolean isHelp = false;
	private boolean calibrationSucceeded = false;
	/* 数据 */
	private int[] videoRes = {R.raw.horizontalcalibration, R.raw.verticalcalibration };  // 获取video的资源数组 
	private List<String> videoUris; // 数据源
	/* 其他 */
	 private CalibrationHandler handler;
	public String resourceUriPrefix; // video的资源路径
	private Uri videoUri;
	private int lastProgress = 0; // 上一次进度
	/**
	 * Volatile so a write on the UI thread is seen by the polling thread's loop checks.
	 */
	private volatile boolean running = true; // 线程是否运行
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getInstance().addActivity(this);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_geomagnetism_calibration);

		String extra = getIntent().getStringExtra("extra");
		// Help mode only plays the two videos one after another, hides the return button and both
		// texts, and starts no polling thread.
		if (extra != null && extra.equals("help")) {
			isHelp = true;
		}
		initVideoUris();
		initViews();
	}
	
	private void initVideoUris() {
		videoUris = new ArrayList<String>();
		resourceUriPrefix = "android.resource://" + getPackageName() + "/";
		for (int i = 0; i < videoRes.length; i++) {
			videoUris.add(resourceUriPrefix  + videoRes[i] ); // 解析video的资源路径 并放进数组
		}
	}
	
	// 初始化 控件 
	private void initViews() {
		handler = new CalibrationHandler();  // 初始化校准响应
		
		videoView = (VideoView) findViewById(R.id.calibration_video_view); // 初始化播放视频
		videoView.setOnCompletionListener(this);
		videoLayout = (RelativeLayout) findViewById(R.id.calibration_video_layout); // 布局资源
		
		calibrationText = (TextView) findViewById(R.id.calibration_tv); // 校准进度
		levelCalibrationText = (TextView) findViewById(R.id.level_calibration_tv); // 校准状态
		
		returnLayout = (LinearLayout)findViewById(R.id.return_ly); // 初始化返回
		returnLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				running = false;
				// After a successful calibration the return button exits the whole app through
				// AppManager, as the success dialog does; otherwise only this screen closes.
				if (calibrationSucceeded) {
					AppManager.getInstance().exitApp(); 
				} else {
					finish();
				}
			}
		});
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		videoView.setLayoutParams(layoutParams);
		if (isHelp) {
			returnLayout.setVisibility(View.INVISIBLE);
			calibrationText.setVisibility(View.INVISIBLE);
			levelCalibrationText.setVisibility(View.INVISIBLE);
		} else {
			/* 开辟子线程监听 校准消息  */
			new Thread() {
				public void run() {
					// Blocks until the horizontal phase reports progress: a set done flag or a
					// progress of zero or less both count as not started yet.
					while((H264Activity.xyCalibrationDone || H264Activity.calibrationProgress <= 0) && running){ // 等待水平校准开始
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Logger.debug("test", "magXYCalib ......");
					// Reports progress only while it never falls below the last value. Example: 40
					// followed by 35 ends the loop with the done flag still false, which leads to
					// failure message 3 in the else branch below.
					while(H264Activity.calibrationProgress >= lastProgress && (!H264Activity.xyCalibrationDone) && running){ // 上报水平校准进度
						lastProgress = H264Activity.calibrationProgress;
						Message msg = handler.obtainMessage();
						msg.arg1 = H264Activity.calibrationProgress;
						msg.what = 0;
						msg.sendToTarget();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Reached when the horizontal phase finished or the screen was left; the else
					// branch covers the loop ending because progress fell.
					if (!running || H264Activity.xyCalibrationDone) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (running) {
							CommandSender.setFlagAndSendTimed(6);
							
							Message msg = handler.obtainMessage();
							msg.what = 1;
							msg.sendToTarget();
							// Reset so the first vertical values, which can be lower than the
							// final horizontal progress, do not end the vertical loop at once.
							lastProgress = 0;
							// 等待垂直校准开始
							while((H264Activity.zCalibrationDone || H264Activity.calibrationProgress <= 0) && running){
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							Logger.debug("test", "magZCalib ......");
							while(H264Activity.calibrationProgress >= lastProgress && !H264Activity.zCalibrationDone && running){
								lastProgress = H264Activity.calibrationProgress;
								 Message msg2 = handler.obtainMessage();
								 msg2.arg1 = H264Activity.calibrationProgress;
								 msg2.what = 0;
								 msg2.sendToTarget();
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							
							// With playLoop false, onCompletion stops replaying, so the current
							// video finishes its last pass and stays stopped.
							playLoop = false;
							Message msg3 = handler.obtainMessage();
							// A loop that ended with the vertical done flag set reports success
							// (2); one that ended because progress fell reports failure (3).
							msg3.what = H264Activity.zCalibrationDone ? 2 : 3;
							if (running) msg3.sendToTarget();
						}
					} else {
						playLoop = false;
						Message msg = handler.obtainMessage();
						msg.what = 3;
						msg.sendToTarget();
					}
				};
			}.start();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resume = true;
		// Replays the current phase's video; after onPause it continues from the saved position
		// instead of the start.
		playVideo(videoIndex);
		AppManager.getInstance().onActivityResumed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getInstance().removeActivity(this);
		// Leaving by the system back key or any other way ends the polling thread like the return
		// button does, so it neither starts the vertical phase nor stores a status afterwards.
		running = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resume = false;
		if (videoView.isPlaying()) {
			videoView.pause();
		}
		seekToSavedPosition = true;
		// Read after pausing and applied by playVideo's OnPreparedListener on the next onResume.
		savedPosition = videoView.getCurrentPosition();
		AppManager.getInstance().onActivityPaused();
		Logger.info("Time", "onPause: 获取的位置 "+ savedPosition);
	}
	
	/**
	 * 播放视频
	 * index 0 校准XY 、 index 1 校准Z
	 */
	public void playVideo(int index) {
		videoUri = Uri.parse(videoUris.get(index));
		videoView.setVideoURI(videoUri);
		// The saved position is used once and then cleared, so later replays started by
		// onCompletion begin at 0.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				if(seekToSavedPosition){
					videoView.seekTo(savedPosition);
					videoView.start();
					savedPosition = 0;
					seekToSavedPosition = false;
				}else{
					videoView.seekTo(0);
					videoView.start();
				}
			}
		});

	}
	
	class CalibrationHandler extends Handler {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			
			case 0:
				// Shows the static progress as read when the message is handled; msg.arg1 is not
				// read here.
				calibrationText.setText(H264Activity.calibrationProgress	+ "%");
				break;
				
			case 1: // 开始垂直校准
				// Happens once per polling thread, moving from index 0 to 1 so the vertical video
				// plays and loops from here on.
				videoIndex++;
				playVideo(videoIndex);
				levelCalibrationText.setText(R.string.vertical_calibration);
				calibrationText.setText("0%");
				break;
				
			case 2:
				calibrationSucceeded = true;
				levelCalibrationText.setText(R.string.mag_complete);
				calibrationText.setText("!");
				// The dialog is only shown while the activity is resumed; otherwise only the texts
				// and the stored status change. Confirming it exits the whole app.
				if (resume) {
					dialog = new NotificationDialog();
					dialog.setMessage(getResources().getString(R.string.mag_complete));  
					dialog.setListener(new NotificationDialog.NotificationListener() {
						
						@Override
						public void onConfirm() {
							AppManager.getInstance().exitApp();
						}
					});
					dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
					dialog.show(getSupportFragmentManager(), "fix_type");
				}
				CacheStore.setCalibrationStatus(H264Activity.instance, 0); // 校验成功
				// Only the success case clears this static flag on H264Activity.
				H264Activity.calibrationRequired = false;
				break;
				
			case 3: // 校验失败
				levelCalibrationText.setText(R.string.calibration_fail);
				calibrationText.setText("!");
				if (resume) {
					dialog = new NotificationDialog();
					dialog.setMessage(getResources().getString(R.string.calibration_fail));
					dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
					dialog.setListener(new NotificationDialog.NotificationListener() {
						
						@Override
						public void onConfirm() {
							finish();
						}
					});
					dialog.show(getSupportFragmentManager(), "fix_type");
				}
				CacheStore.setCalibrationStatus(H264Activity.instance, 3); // 校验失败
				break;

			}
		}
	}

	/**
	 * 播放完成
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// In help mode the horizontal video is followed once by the vertical one, and playback
		// stops after it. In calibration mode the current video repeats until the polling thread
		// clears playLoop.
		if (isHelp) {  // 帮助模式下
			if (videoIndex < 1) { // 0 水平, 1 垂直
				videoIndex += 1; 
				playVideo(videoIndex);
			}
		} else { // 校准模式下
			if (playLoop) {
				playVideo(videoIndex);
			}
		}
	}
	
}
