/*
 * Shows the camera's live H.264 preview and lets the user set its exposure in nine steps, sending
 * each change to the device over the shared TCP control link. Each time the window gains focus the
 * connection is checked. If it is up, the preview starts. If not, a loading dialog appears and a
 * background thread retries once a second, then posts messages that start the preview and close
 * the dialog. Live555 delivers frames through onFrame, which queues them to a decoder thread that
 * renders into the surface. Device replies, command outcomes and decoder events all arrive as
 * numbered messages on one handler, which updates the controls.
 */
package com.tortador.mr100.app;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;
import com.tortador.mr100.config.AvcFormat;
import com.tortador.mr100.config.CommandCodes;
import com.tortador.mr100.tcp.MessageListener;
import com.tortador.mr100.tcp.TcpControl;
import com.tortador.mr100.util.CommandBuilder;
import com.tortador.mr100.util.LayoutSizer;
import com.tortador.mr100.util.Logger;
import com.tortador.mr100.util.WakeLockUtil;
import com.tortador.mr100.view.LoadingDialog;
import com.tortador.mr100.jni.Live555Handler;
import com.tortador.mr100.jni.PreviewListener;

import control.VideoDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置曝光界面，共九个等级（-4 到 4）
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ExposureActivity extends HandlerActivity implements View.OnClickListener, MessageListener, PreviewListener {

    /**
     * Static and checked for null in startPreview, so a second start does nothing while a decoder
     * exists; stopPreview releases it and resets it to null so the next start builds a fresh one.
     */
    private static MediaCodec decoder; //H264 解码器
    private static int previewCount = 0;
    /**
     * Static, but reassigned in initViews on every creation; the decoder renders into its surface,
     * and its alpha hides the view until a frame has been decoded.
     */
    private static SurfaceView surfaceView;
    //Controller manager
    private AppManager deviceManager;
    private LinearLayout backLayout, subtractLayout, addLayout;
    private FrameLayout mainLayout;
    private SeekBar exposureSeekBar;
    private LoadingDialog loadingDialog;
    private TcpControl deviceConnection;

    /**
     * Takes frames queued by onFrame, feeds them to the decoder and posts message 18 once a
     * picture is decoded.
     */
    private VideoDecoder decoderThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exposure);

        deviceManager = AppManager.getInstance();
        deviceManager.addActivity(this); //调用初始化方法
        deviceConnection = TcpControl.getInstance(this);

        initViews();

        // Camera info keeps exposure as -4..4 and the bar runs 0..8, so 4 is added; a stored -2
        // gives progress 2. currentProgress holds the last value the device confirmed, so a
        // rejected change can be rolled back.
        currentProgress = deviceManager.getCameraInfo().getExposure() + 4;
        exposureSeekBar.setProgress(currentProgress);

    }

    @Override
    protected void onResume() { //设置监听器
        super.onResume();
        deviceConnection.setListener(this);
        Live555Handler.setPreviewListener(this);
        WakeLockUtil.acquireWakeLock(this.getApplicationContext());
        // Controls stay disabled until a focus gain finds the link up, or until message 4 arrives
        // after a reconnect.
        setLayoutEnabled(false);

        AppManager.getInstance().onActivityResumed();
        Logger.info("ExposureActivity", "onResume");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.info("ExposureActivity", "onWindowFocusChanged:" + hasFocus);
        if (hasFocus) {
            checkConnection();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        WakeLockUtil.releaseWakeLock();
        // Drops a pending "frame shown" message so it cannot make the surface visible after the
        // pause.
        handler.removeMessages(18);
        AppManager.getInstance().onActivityPaused();
        // Only when isLandscape() returns true does a pause stop the preview and end any
        // connection wait; otherwise both run on until onDestroy.
        if (isLandscape()) {
            stopPreview();
            dismissInitDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        deviceManager.removeActivity(this);
        // A portrait pause leaves the preview running; it ends with the screen, so the static
        // decoder is free for the next instance and Live555 stops.
        stopPreview();
        dismissInitDialog();
    }


    /**
     * 用于设置按钮组件是否能使用
     */
    public void setLayoutEnabled(boolean en) {
        Logger.info("ExposureActivity", "setLayoutEnabled" + en);
        subtractLayout.setEnabled(en);
        addLayout.setEnabled(en);
        exposureSeekBar.setEnabled(en);
    }


    public void dismissInitDialog() { //加载的dialog关闭
        Logger.debug("ExposureActivity", "dimissInitDialog");
        // setRunning(false) ends the loop after its current pass, and interrupt cuts the
        // one-second sleep short; the caught InterruptedException then lets the loop see running
        // as false.
        if (connectionThread != null) {
            Logger.debug("ExposureActivity", "dimissInitDialog stopThread");
            connectionThread.setRunning(false);
            connectionThread.interrupt();
            connectionThread = null;
        }
        if (loadingDialog != null) {
            Logger.debug("ExposureActivity", "x   dimssLoadingDialog");
            loadingDialog.dismissLoading();
            loadingDialog = null;
        }
    }


    /**
     * 连接等待线程
     */
    public class ConnectionWaitThread extends Thread {
        /**
         * Volatile because it is cleared from the main thread while the loop reads it on its own
         * thread.
         */
        private volatile boolean running = true;

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            while (running) {
                // Message 4 enables the controls and starts the preview; message 17 closes the
                // dialog and clears this thread's reference.
                if (deviceConnection.connect()) {
                    handler.sendEmptyMessage(4); //连接后开始预览
                    handler.sendEmptyMessage(17);
                    running = false;
                } else {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    private ConnectionWaitThread connectionThread;

    public void checkConnection() {
        if (!deviceConnection.isConnected()) {
            // With no current context, only a log line is written and no retry thread starts.
            if (getCurrentContext() == null) {
                Logger.debug("ExposureActivity", "xxxxxxx");
            } else {
                // A wait from an earlier focus gain is ended first.
                dismissInitDialog();
                loadingDialog = new LoadingDialog(this);
                // When the dialog's dismiss listener fires, the screen is closed.
                loadingDialog.showLoading(getResources().getString(R.string.scan_device), new LoadingDialog.DismissListener() { //启动加载的dialog
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialog.dismiss();
                        ExposureActivity.this.finish();
                    }
                });

                connectionThread = new ConnectionWaitThread();
                connectionThread.start();
            }
        } else { //已连接时直接开始预览
            // startPreview does nothing while a decoder exists, so repeated focus gains do not
            // restart a running preview.
            startPreview();
            setLayoutEnabled(true);
        }
    }


    private void initViews() {
        surfaceView = (SurfaceView) findViewById(R.id.surfaceview);
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);

        mainLayout = (FrameLayout) findViewById(R.id.main_layout);
        mainLayout.setLayoutParams(LayoutSizer.sizeToScreen(getCurrentContext(), mainLayout)); //设置画面大小

        exposureSeekBar = (SeekBar) findViewById(R.id.seekBar);
        exposureSeekBar.setMax(8); //设置最大进度条是8，最小是0，发送时减去4，所以曝光最大四级，最小负四级

        //减小曝光按钮
        subtractLayout = (LinearLayout) findViewById(R.id.subtract_layout);
        subtractLayout.setOnClickListener(this);
        //增加曝光按钮
        addLayout = (LinearLayout) findViewById(R.id.add_layout);
        addLayout.setOnClickListener(this);

        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { //设置监听器回调
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A command goes out only when the drag ends away from the last confirmed value.
                // For example, progress 6 with currentProgress 4 sends +2.
                if (currentProgress != seekBar.getProgress()) {
                    sendExposureCommand(CommandCodes.CommandType.CMD_REQ_AE_SET.ordinal(), seekBar.getProgress() - 4); //拖动停止后，发送命令。
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
    }

    private int currentProgress;
    /**
     * Target set by the minus and plus buttons, clamped to the bar's 0..8 range before it is sent.
     */
    private int pendingProgress;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                onBackPressed();
                break;
            case R.id.subtract_layout:
                pendingProgress = exposureSeekBar.getProgress();
                pendingProgress--;
                // At progress 0, the decrement gives -1, which is clamped back to 0, so -4 is sent
                // again.
                exposureSeekBar.setProgress(pendingProgress < 0 ? (pendingProgress = 0) : pendingProgress);
                Logger.info("ExposureActivity", "--------" + pendingProgress);

                // The bar already shows the new value. If the device rejects it, message 9
                // restores currentProgress.
                sendExposureCommand(CommandCodes.CommandType.CMD_REQ_AE_SET.ordinal(), pendingProgress - 4);
                break;
            case R.id.add_layout:
                pendingProgress = exposureSeekBar.getProgress();
                pendingProgress++;
                // At progress 8, the increment gives 9, which is clamped to 8, so 4 is sent.
                exposureSeekBar.setProgress(pendingProgress > 8 ? (pendingProgress = 8) : pendingProgress);
                Logger.info("ExposureActivity", "--------" + pendingProgress);

                sendExposureCommand(CommandCodes.CommandType.CMD_REQ_AE_SET.ordinal(), pendingProgress - 4);
                break;
        }
    }

    /**
     * Created with the activity, so messages posted by the wait thread, the command thread, the
     * decoder thread and onMessage are handled on the main thread. Codes 0 and 1 from
     * sendExposureCommand and 2 from playResult have no case here and are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case 4: //开始预览成功
                    setLayoutEnabled(true);
                    startPreview();
                    break;
                case 6: //开始预览失败
                    setLayoutEnabled(true);
                    break;
                case 3: //播放失败
                    stopPreview();
                    break;
                case 5: //停止预览成功
                    setLayoutEnabled(true);
                    break;
                case 7: //停止预览失败
                    setLayoutEnabled(true);
                    break;
                case 17:
                    dismissInitDialog();
                    break;
                case 16: //命令超时
                    // stopPreview ends by disabling the controls, so after a timeout they stay off
                    // until checkConnection restarts the preview or the retry wait succeeds.
                    if (!isPaused()) {
                        setLayoutEnabled(true);
                        stopPreview();
                        checkConnection();
                    }
                    break;
                case 18: //已解码出画面，显示界面
                    surfaceView.setAlpha(1.0f);
                    break;
                case 8: //设置曝光成功
                    setLayoutEnabled(true);
                    // The bar position becomes the confirmed value and is saved to camera info as
                    // -4..4.
                    currentProgress = exposureSeekBar.getProgress();
                    deviceManager.getCameraInfo().setExposure(currentProgress - 4);
                    break;
                case 9: //设置曝光失败
                    setLayoutEnabled(true);
                    exposureSeekBar.setProgress(currentProgress);

                    // The device's result code, carried in arg1, is appended to the failure text.
                    Toast.makeText(ExposureActivity.this, getResources().getString(R.string.set_fail) + msg.arg1, Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        ;
    };

    /**
     * 开始预览
     */
    private void startPreview() {
        Logger.verbose("ExposureActivity", "Thread is previewStart");
        if (decoder == null) {
            try {
                Logger.debug("ExposureActivity", "tart");
                decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC); //设置解码类型，这里是H264。
                // Order matters: the codec is created, bound to the surface with the AVC format
                // and started before the decoder thread is given it.
                decoder.configure(AvcFormat.VIDEO_FORMAT, surfaceView.getHolder().getSurface(), null, 0); //设置解码格式，绑定界面
                decoder.start(); //开启解码器

                //新建解码线程，存放要解码的图像
                decoderThread = new VideoDecoder();
                decoderThread.setCodec(decoder);
                decoderThread.setHandler(handler, 18); //解码成功后，关闭黑屏
                decoderThread.start();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("ExposureActivity", "不支持硬解码_error:" + e.getMessage());
                // After a failed setup the decoder is released and stays null, so a later call
                // tries again. The stream is not started, as there is no decoder to feed.
                if (decoder != null) {
                    decoder.release();
                }
                decoder = null;
                return;
            }
            // Live555 streaming starts only after the decoder thread exists, so incoming frames
            // have a queue to go to.
            Live555Handler.init();
        } else {
            Logger.debug("ExposureActivity", "tart not null");
        }
    }


    private void stopPreview() { //停止预览
        if (decoder != null) {
            Logger.info("ExposureActivity", "SDL top recording");
            // The stream is shut down first, so it stops before the codec it feeds is released.
            Live555Handler.shutDown();
            if (decoder != null) {
                try {
                    // stop() is skipped when the decode thread reported an error. An
                    // IllegalStateException from stop() is caught, so release() still runs.
                    if (decoderThread != null && !decoderThread.isDecodeError()) {
                        try {
                            decoder.stop();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    decoder.release();
                    // Reset to null so the next startPreview builds a new decoder.
                    decoder = null;

                    if (decoderThread != null) {
                        decoderThread.stopDecoding();
                        decoderThread = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.info("ExposureActivity", "top:" + e.toString());
                }
            }
            Logger.info("ExposureActivity", "SDL top end");
        }
        // The surface is hidden and the controls disabled even when no decoder existed.
        surfaceView.setAlpha(0.0f);
        setLayoutEnabled(false);
    }


    @Override
    public void playResult(int resultCode) {
        Logger.info("ExposureActivity", "playResult:" + resultCode);
        // Result 0 posts 2, anything else posts 3, which stops the preview.
        handler.sendEmptyMessage(resultCode == 0 ? 2 : 3);
    }


    /**
     * 收到的图像帧数据，放入队列，等待解码
     */
    @Override
    public void onFrame(byte[] frame) {
        // Frames that arrive while no decoder thread exists are dropped.
        if (frame == null) return;
        if (decoderThread != null) {
            decoderThread.queueFrame(frame);
        }
    }


    /**
     * 发送设置曝光的命令
     */
    public void sendExposureCommand(final int command, final int value) { //选中后，直接会调用此方法
        // The send runs on its own thread, and only its outcome is posted as 0 or 1. The bar is
        // settled later by the device's reply in onMessage.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String jsonMessage = CommandBuilder.buildCommand(command, value);
                handler.sendEmptyMessage(deviceConnection.sendCommand(jsonMessage) ? 0 : 1);
            }
        }).start();
    }


    @Override
    public void onMessage(String message) { //接收设备返回的命令结果
        Logger.info("ExposureActivity", "upData:" + message);
        // This marker means receiving from the device failed; message 16 stops the preview and
        // rechecks the connection.
        if (message.equals("tcp_fail_receive")) {
            handler.sendEmptyMessage(16);
        } else {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(message);
                // CMD and RESULT come as strings. CMD is the ordinal of a CommandType, the same
                // ordinal sendExposureCommand sends. Bad JSON, a non-numeric field or an
                // out-of-range CMD is caught, and that reply is dropped.
                int cmd = Integer.valueOf(jsonObject.getString("CMD"));
                int result = Integer.valueOf(jsonObject.getString("RESULT"));
                CommandCodes.CommandType type = CommandCodes.CommandType.values()[cmd];
                Message msg = handler.obtainMessage();
                switch (type) {
                    case CMD_REQ_AE_SET:
                        // Result 0 means the device accepted the setting.
                        msg.what = result == 0 ? 8 : 9;
                        break;

                    case CMD_REQ_VID_ENC_PREVIEW_ON:
                        msg.what = result == 0 ? 4 : 6;
                        break;
                    case CMD_REQ_VID_ENC_PREVIEW_OFF:
                        msg.what = result == 0 ? 5 : 7;
                        break;
                }
                msg.arg1 = result;
                handler.sendMessage(msg);
            } catch (JSONException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

}
