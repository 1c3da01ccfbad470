/*
 * Shows the device's live H.264 preview and lets the user set its brightness on a 0–8 seek bar
 * that maps to device values −4 to 4. Each window focus gain runs checkDevice(), which either
 * starts the preview at once or shows a loading dialog while DeviceWaitThread retries the TCP
 * connection every second. Work off the UI thread (connection retries, command sends, TCP replies)
 * reaches the UI only as integer codes posted to messageHandler, which starts or stops the
 * preview, confirms or rolls back brightness and re-enables the controls. The decoder and surface
 * are static and shared across instances.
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
import com.tortador.mr100.config.CommandCodes.CommandType;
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

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BrightnessActivity extends HandlerActivity implements View.OnClickListener, MessageListener, PreviewListener {
    /**
     * Static, so it outlives the instance; initViews() of each new instance replaces it.
     */
    private static SurfaceView previewSurface; // 预览视频显示的界面
    /**
     * Static and shared by every instance; null means no preview is running, and startPreview()
     * only builds a new decoder while it is null.
     */
    private static MediaCodec decoder;
    private static int retryCount = 0;
    private FrameLayout mainLayout;
    private AppManager appController;
    private TcpControl connection;
    private VideoDecoder frameFeeder;
    private LoadingDialog loadingDialog;
    private DeviceWaitThread deviceWaitThread;
    private LinearLayout backLayout;
    /**
     * brightnessLevel is the last bar position the device confirmed (0–8, device value plus 4);
     * tempProgress is scratch space for the minus and plus buttons.
     */
    private int brightnessLevel, tempProgress;
    private SeekBar brightnessBar;
    private LinearLayout subtractLayout, addLayout;

    /**
     * Runs on the UI thread and receives the codes posted by the worker threads, the frame feeder
     * and onMessage(); every code except 0 re-enables the controls first, so codes with no case of
     * their own (2, 5, 6, 7) only do that.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what != 0) {
                setControlsEnabled(true);
            }
            switch (msg.what) {
                case 1: // 命令发送失败
                    Toast.makeText(BrightnessActivity.this, getResources().getString(R.string.server_respond),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 3: // 停止预览
                    stopPreview();
                    break;
                case 4: // 预览视频已开启
                    startPreview();
                    break;
                case 8: // 亮度设置成功
                    // Success commits the bar's current position as the confirmed level and stores
                    // it in device units, e.g. progress 6 is saved as brightness 2.
                    brightnessLevel = brightnessBar.getProgress();
                    appController.getCameraInfo().setBrightness(brightnessLevel - 4);
                    break;
                case 9: // 亮度设置失败
                    // Failure rolls the bar back to the last confirmed level; arg1 carries the
                    // device's RESULT code, shown after the message.
                    brightnessBar.setProgress(brightnessLevel);
                    Toast.makeText(BrightnessActivity.this, getResources().getString(R.string.set_fail) + msg.arg1,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 16: // TCP 接收失败，重新检测设备
                    // Reconnection is only tried while the screen is in the foreground; a failure
                    // during a pause is ignored until the next focus gain calls checkDevice().
                    if (!isPaused()) {
                        setControlsEnabled(true);
                        stopPreview();
                        checkDevice();
                    }
                    break;
                case 17:
                    dismissInitDialog();
                    break;

                case 18: // 显示预览画面
                    // stopPreview() hides the surface with alpha 0; this code makes it visible
                    // again.
                    previewSurface.setAlpha(1.0f);
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brightness);
        appController = AppManager.getInstance();
        appController.addActivity(this);
        connection = TcpControl.getInstance(this);
        initViews();
        // The bar must exist (initViews) before its progress is set; the cached brightness is in
        // device units −4 to 4, hence the +4, e.g. −1 becomes position 3.
        brightnessLevel = appController.getCameraInfo().getBrightness() + 4;
        brightnessBar.setProgress(brightnessLevel);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This screen becomes the receiver of TCP replies and of preview frames and results.
        connection.setListener(this);
        Live555Handler.setPreviewListener(this);
        WakeLockUtil.acquireWakeLock(getApplicationContext());
        appController.onActivityResumed();
        // In landscape the controls stay off until checkDevice() finds a connection or a handler
        // code re-enables them.
        if (isLandscape()) {
            setControlsEnabled(false);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.info("BrightnessActivity", "onWindowFocusChanged:" + hasFocus);
        if (hasFocus) {
            // Focus returns after dialogs and on each resume, so the check runs again each time;
            // when connected it calls startPreview(), which does nothing if a decoder already
            // exists.
            checkDevice();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        WakeLockUtil.releaseWakeLock();
        // A pending code 18 is dropped so it cannot make the surface visible after the pause.
        messageHandler.removeMessages(18);
        appController.onActivityPaused();
        // Teardown happens here only in landscape; otherwise onDestroy() does it.
        if (isLandscape()) {
            stopPreview();
            dismissInitDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        appController.removeActivity(this);
        // A portrait pause leaves the preview running; it ends with the screen, so the static
        // decoder is free for the next instance and Live555 stops.
        stopPreview();
        dismissInitDialog();
    }

    /**
     * 设置界面控件是否可用
     *
     * @param enable
     */
    public void setControlsEnabled(boolean enable) {
        subtractLayout.setEnabled(enable);
        addLayout.setEnabled(enable);
        brightnessBar.setEnabled(enable);
    }

    /**
     * 停止等待线程并关闭加载对话框
     */
    public void dismissInitDialog() {
        Logger.debug("BrightnessActivity", "dimissInitDialog");
        // The flag and the interrupt together end the loop: the interrupt cuts a pending
        // one-second sleep short and the loop then sees running is false.
        if (deviceWaitThread != null) {
            Logger.debug("BrightnessActivity", "dimissInitDialog stopThread");
            deviceWaitThread.setRunning(false);
            deviceWaitThread.interrupt();
            deviceWaitThread = null;
        }
        if (loadingDialog != null) {
            Logger.debug("BrightnessActivity", "x   dimssLoadingDialog");
            loadingDialog.dismissLoading();
            loadingDialog = null;
        }
    }

    /**
     * 检测设备是否连接
     */
    public void checkDevice() {
        if (!connection.isConnected()) {
            if (getCurrentContext() == null) {
                Logger.debug("BrightnessActivity", "xxxxxxx");
            } else {
                // A wait from an earlier focus gain is ended first.
                dismissInitDialog();
                // Dismissing this dialog through its listener finishes the screen, so cancelling
                // the device scan leaves it.
                loadingDialog = new LoadingDialog(BrightnessActivity.this);
                loadingDialog.showLoading(getResources().getString(R.string.scan_device), new LoadingDialog.DismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
                // On connect the thread posts 4 and then 17, so the handler starts the preview
                // before it closes this dialog.
                deviceWaitThread = new DeviceWaitThread();
                deviceWaitThread.start();
            }
        } else {
            startPreview();
            setControlsEnabled(true);
        }
    }

    /**
     * 初始化界面控件
     */
    private void initViews() {
        previewSurface = (SurfaceView) findViewById(R.id.surfaceview);
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);

        mainLayout = (FrameLayout) findViewById(R.id.main_layout);
        mainLayout.setLayoutParams(LayoutSizer.sizeToScreen(getCurrentContext(), mainLayout));

        brightnessBar = (SeekBar) findViewById(R.id.seekBar);
        // Eight steps give nine positions 0–8, matching device brightness −4 to 4 once 4 is
        // subtracted.
        brightnessBar.setMax(8);
        subtractLayout = (LinearLayout) findViewById(R.id.subtract_layout);
        subtractLayout.setOnClickListener(this);
        addLayout = (LinearLayout) findViewById(R.id.add_layout);
        addLayout.setOnClickListener(this);

        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A drag sends only when the bar ends on a value other than the confirmed level;
                // the level itself changes only when the device replies with success (code 8).
                if (brightnessLevel != seekBar.getProgress()) {
                    sendBrightnessCommand(CommandType.CMD_REQ_BRIGHTNESS_SET.ordinal(), seekBar.getProgress() - 4);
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                onBackPressed();
                break;
            case R.id.subtract_layout:
                // The step is clamped to 0 by assigning inside the ternary, so tempProgress and
                // the value sent agree; at position 0 a press still sends 0 − 4 = −4.
                tempProgress = brightnessBar.getProgress();
                tempProgress--;
                brightnessBar.setProgress(tempProgress < 0 ? tempProgress = 0 : tempProgress);
                System.out.println("--------" + tempProgress);
                sendBrightnessCommand(CommandType.CMD_REQ_BRIGHTNESS_SET.ordinal(), tempProgress - 4);
                break;
            case R.id.add_layout:
                // Same as the minus button with an upper clamp of 8; from 8 a press sends 8 − 4 =
                // 4 again.
                tempProgress = brightnessBar.getProgress();
                tempProgress++;
                brightnessBar.setProgress(tempProgress > 8 ? tempProgress = 8 : tempProgress);
                sendBrightnessCommand(CommandType.CMD_REQ_BRIGHTNESS_SET.ordinal(), tempProgress - 4);
                break;
            default:
                break;
        }
    }

    /**
     * 开始预览 实例化解码器
     */
    private void startPreview() {
        Logger.verbose("BrightnessActivity", "Thread is previewStart");
        // The decoder, its feeder thread and then the Live555 stream are created only when no
        // decoder exists; the stream starts last so frames reaching onFrame() find a feeder to
        // queue into.
        if (decoder == null) {
            try {
                Logger.debug("BrightnessActivity", "tart");
                decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                // configure the decoder to render on the preview surface
                decoder.configure(AvcFormat.VIDEO_FORMAT, previewSurface.getHolder().getSurface(), null, 0);
                decoder.start();

                frameFeeder = new VideoDecoder();
                frameFeeder.setCodec(decoder);
                // The feeder is given the handler and code 18; the handler's case 18 makes the
                // hidden surface visible.
                frameFeeder.setHandler(messageHandler, 18);
                frameFeeder.start();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("BrightnessActivity", "不支持硬解码_error:" + e.getMessage());
                // Released and reset so a later call can try creating the decoder again; the
                // stream is not started, as there is no decoder to feed.
                if (decoder != null) {
                    decoder.release();
                }
                decoder = null;
                return;
            }
            Live555Handler.init();
        } else {
            Logger.debug("BrightnessActivity", "tart not null");
        }
    }

    /**
     * 停止预览 回收解码器
     */
    private void stopPreview() {
        // The stream is shut down before the decoder is stopped and released so no more frames are
        // queued to it; decoder.stop() is skipped when the feeder reports a decode error, while
        // release() still runs.
        if (decoder != null) {
            Logger.info("BrightnessActivity", "SDL top recording");
            Live555Handler.shutDown();
            if (decoder != null) {
                try {
                    if (frameFeeder != null && !frameFeeder.isDecodeError()) {
                        try {
                            decoder.stop();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    decoder.release();
                    decoder = null;
                    if (frameFeeder != null) {
                        frameFeeder.stopDecoding();
                        frameFeeder = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.info("BrightnessActivity", "top:" + e.toString());
                }
            }
            Logger.info("BrightnessActivity", "SDL top end");
        }
        // Runs even when no decoder exists, so every call hides the surface and disables the
        // controls.
        previewSurface.setAlpha(0f);
        setControlsEnabled(false);
    }

    /**
     * 预览视频 播放结果
     */
    @Override
    public void playResult(int result) {
        Logger.info("BrightnessActivity", "playResult:" + result);
        // Result 0 posts code 2, which only re-enables the controls; any other result posts 3 and
        // stops the preview.
        messageHandler.sendEmptyMessage(result == 0 ? 2 : 3);
    }

    /**
     * 预览的视频帧数据
     */
    @Override
    public void onFrame(byte[] frame) {
        // Frames that arrive with no feeder, before startPreview() or after stopPreview(), are
        // dropped.
        if (frame != null && frameFeeder != null) {
            frameFeeder.queueFrame(frame);
        }
    }

    /**
     * 发送亮度调节命令
     */
    public void sendBrightnessCommand(final int cmd, final int value) {
        // Each send runs on a new thread; it posts 0 on success, which the handler ignores, and 1
        // on failure, which re-enables the controls and shows a toast. The brightness is confirmed
        // only by the device's reply in onMessage().
        new Thread(new Runnable() {
            @Override
            public void run() {
                String brightnessData = CommandBuilder.buildCommand(cmd, value);
                messageHandler.sendEmptyMessage(connection.sendCommand(brightnessData) ? 0 : 1);
            }
        }).start();
    }

    /**
     * 设备发送过来的数据
     */
    @Override
    public void onMessage(String response) {
        Logger.info("BrightnessActivity", "upData:" + response);
        // This literal string is how a TCP receive failure arrives; it maps to code 16, which
        // restarts the device check.
        if (response.equals("tcp_fail_receive")) {
            messageHandler.sendEmptyMessage(16);
        } else {
            try {
                JSONObject json = new JSONObject(response);
                // CMD must be a CommandType ordinal, the same index used when sending; a reply
                // that is not JSON or whose CMD or RESULT is no number or ordinal is dropped.
                int cmd = Integer.valueOf(json.getString("CMD"));
                int result = Integer.valueOf(json.getString("RESULT"));
                CommandType commandType = CommandType.values()[cmd];
                Message msg = messageHandler.obtainMessage();
                // Maps command and result to a handler code: preview on gives 4 or 6, preview off
                // 5 or 7, brightness 8 or 9, the first of each pair meaning RESULT 0. Any other
                // command leaves what at 0, which the handler ignores.
                switch (commandType) {
                    case CMD_REQ_VID_ENC_PREVIEW_ON: // 视频预览开启
                        msg.what = result == 0 ? 4 : 6;
                        break;
                    case CMD_REQ_VID_ENC_PREVIEW_OFF: // 视频预览结束
                        msg.what = result == 0 ? 5 : 7;
                        break;
                    case CMD_REQ_BRIGHTNESS_SET: // 亮度设置结果
                        msg.what = result == 0 ? 8 : 9;
                        break;
                    default:
                        break;
                }
                msg.arg1 = result;
                messageHandler.sendMessage(msg);
            } catch (JSONException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 等待设备连接的线程，连接成功后开启预览并关闭加载框
     */
    public class DeviceWaitThread extends Thread {
        /**
         * Volatile so a false written from the UI thread in dismissInitDialog() is seen by this
         * loop.
         */
        private volatile boolean running = true;

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            while (running) {
                // Each failed connect() waits a second before retrying; an interrupt only cuts the
                // wait short, and the loop goes on while running is true.
                if (!connection.connect()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    messageHandler.sendEmptyMessage(4);
                    messageHandler.sendEmptyMessage(17);
                    running = false;
                }
            }
        }
    }

}
