/*
 * Shows a live H.264 preview from the connected camera and lets the user set its contrast on a
 * -4..4 scale, using a 0..8 seek bar and minus/plus buttons. Each time the window gains focus,
 * checkConnection either starts the preview or shows a wait dialog while WaitForDeviceThread
 * retries the TCP connection about once a second. Background threads, Live555 callbacks, the
 * decoder and TCP replies reach the UI only by posting message codes to the handler, which then
 * starts or stops the preview, enables the controls and applies or rolls back the contrast. The
 * controls are disabled in onResume and stay disabled until a connection is confirmed. The static
 * MediaCodec decoder is fed frames from onFrame through VideoDecoder.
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
 * 调节对比度界面
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ContrastActivity extends HandlerActivity implements View.OnClickListener, MessageListener, PreviewListener {

    private static final String TAG = "ContrastActivity";
    /**
     * Static, so it is shared across instances, but initViews reassigns it in every onCreate to
     * the current layout's surface.
     */
    private static SurfaceView previewView;

    private AppManager deviceManager;

    private TcpControl connection;// TCP连接
    private LinearLayout backLayout;// 返回
    private SeekBar contrastBar;// 对比度拖拽条
    /**
     * Last contrast progress the device has confirmed. It is loaded in onCreate, updated on reply
     * code 8 and restored to the bar on code 9, and it is compared on drag release so an unchanged
     * position sends nothing.
     */
    private int contrastValue;// 点击控件后拿到的value
    private FrameLayout mainLayout;// 最外层帧布局
    private LinearLayout subtractLayout;// 减号布局
    private LinearLayout addLayout;// 加号布局
    private WaitForDeviceThread waitThread;// 等待设备连接成功
    private LoadingDialog loadingDialog;// 提示对话框
    private VideoDecoder videoDecoder;
    private static  int counter=0;

    /**
     * Static, so at most one codec exists across instances. Null means no preview: startPreview
     * creates a codec only when this is null, and stopPreview releases it and sets it back to
     * null.
     */
    private static MediaCodec decoder = null;
    /**
     * Working value for the minus and plus buttons, clamped to 0..8.
     */
    private int pendingProgress = 0;

    /**
     * Runs on the main thread. Codes come from sendCommand (0, 1), playResult (2, 3),
     * WaitForDeviceThread (4, 17), onMessage (4 to 9, 16) and VideoDecoder (18).
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(ContrastActivity.this, "The server have no respond!!!", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 4:
                    setControlsEnabled(true);
                    startPreview();
                    break;
                case 3:
                    stopPreview();
                    Toast.makeText(ContrastActivity.this, "Check the network setting", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 5:
                    setControlsEnabled(true);

                    break;
                case 6:
                    setControlsEnabled(true);
                    Toast.makeText(ContrastActivity.this, "Open the preview :fail" + msg.arg1, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 7:
                    setControlsEnabled(true);
                    Toast.makeText(ContrastActivity.this, "Close the preview :fail" + msg.arg1, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 8:
                    // The device accepted the set, so the bar position becomes the confirmed
                    // value. For example, progress 6 is stored as device contrast 2.
                    contrastValue = contrastBar.getProgress();
                    deviceManager.getCameraInfo().setContrast(contrastValue - 4);
                    break;
                case 9:
                    setControlsEnabled(true);
                    // A rejected set returns the bar to the last confirmed position.
                    contrastBar.setProgress(contrastValue);
                    Toast.makeText(ContrastActivity.this, "Set fail" + msg.arg1, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 16:
                    // The TCP receive failed. While paused nothing is done; otherwise the preview
                    // is torn down and checkConnection reconnects with the wait dialog if needed.
                    if (!isPaused()) {
                        setControlsEnabled(true);
                        stopPreview();
                        checkConnection();
                    }
                    break;
                case 17:
                    dismissDialogs();
                    break;
                case 18:
                    // Sent by VideoDecoder, presumably once frames decode. It reveals the surface
                    // that stopPreview hid with alpha 0.
                    previewView.setAlpha(1.0f);
                    break;
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contrast);
        deviceManager = AppManager.getInstance();
        deviceManager.addActivity(this);
        connection = TcpControl.getInstance(this);

        initViews();
        // 设备对比度为-4到4，进度条为0到8，加上4对应到进度条
        contrastValue = deviceManager.getCameraInfo().getContrast() + 4;
        contrastBar.setProgress(contrastValue);
    }

    @Override
    protected void onResume() {
        super.onResume();
        connection.setListener(this);
        WakeLockUtil.acquireWakeLock(getApplicationContext());
        Live555Handler.setPreviewListener(this);
        // Until checkConnection or message 4 confirms a connection, the user cannot send contrast
        // commands.
        setControlsEnabled(false);
        AppManager.getInstance().onActivityResumed();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.info(TAG, "onWindowFocusChanged:" + hasFocus);
        // Focus is regained after any dialog or screen above this one closes, so the connection is
        // rechecked each time. startPreview does nothing while a decoder already exists.
        if (hasFocus) {
            checkConnection();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        WakeLockUtil.releaseWakeLock();
        // A queued reveal must not fire after the pause.
        handler.removeMessages(18);
        AppManager.getInstance().onActivityPaused();
        // In landscape the preview and any wait end here; otherwise onDestroy ends them.
        if (isLandscape()) {
            stopPreview();
            dismissDialogs();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        deviceManager.removeActivity(this);
        // A portrait pause leaves the preview running; it ends with the screen, so the static
        // decoder is free for the next instance and Live555 stops.
        stopPreview();
        dismissDialogs();
    }

    /**
     * 设置控件都是可点击的
     *
     * @param enabled
     */
    public void setControlsEnabled(boolean enabled) {
        subtractLayout.setEnabled(enabled);
        addLayout.setEnabled(enabled);
        contrastBar.setEnabled(enabled);
    }

    /**
     * 当进入界面,线程和进度条还在,出开界面后,线程与进度条消失
     */
    public void dismissDialogs() {
        Logger.debug(TAG, "dimissInitDialog");
        // 停止等待服务器连接成功线程
        if (waitThread != null) {
            Logger.debug(TAG, "dimissInitDialog stopThread");
            // Clearing the flag and interrupting ends the retry loop even during its one-second
            // sleep. The interrupt is caught there, and the loop then sees the flag.
            waitThread.setRunning(false);
            waitThread.interrupt();
            waitThread = null;
        }
        // 消失提示对话框
        if (loadingDialog != null) {
            Logger.debug(TAG, "x   dimssLoadingDialog");
            loadingDialog.dismissLoading();
            loadingDialog = null;
        }
    }

    public void checkConnection() {
        // When connected, this starts the preview and enables the controls. When not connected, it
        // replaces any earlier wait with a new dialog and retry thread, and returns early if
        // getCurrentContext yields null.
        if (!connection.isConnected()) {
            if (getCurrentContext() == null) {
                Logger.debug(TAG, "xxxxxxx");
                return;
            }
            // Dismissing the wait dialog, for example with back, finishes the activity. A wait
            // from an earlier focus gain is ended first.
            dismissDialogs();
            loadingDialog = new LoadingDialog(this);
            loadingDialog.showLoading(getResources().getString(R.string.scan_device), new LoadingDialog.DismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                    ContrastActivity.this.finish();
                }
            });
            waitThread = new WaitForDeviceThread();
            waitThread.start();
        } else {
            startPreview();
            setControlsEnabled(true);
        }
    }

    /**
     * 初始化界面控件
     */
    private void initViews() {

        previewView = (SurfaceView) findViewById(R.id.surfaceview);

        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);

        // 根据不同的分辨率,实现大小适配
        mainLayout = (FrameLayout) findViewById(R.id.main_layout);
        mainLayout.setLayoutParams(LayoutSizer.sizeToScreen(getCurrentContext(), mainLayout));

        // 拖拽条
        contrastBar = (SeekBar) findViewById(R.id.seekBar);
        // Nine positions (0..8) match the device range -4..4.
        contrastBar.setMax(8);
        // -
        subtractLayout = (LinearLayout) findViewById(R.id.subtract_layout);
        subtractLayout.setOnClickListener(this);

        // +
        addLayout = (LinearLayout) findViewById(R.id.add_layout);
        addLayout.setOnClickListener(this);

        contrastBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 判断拖拽条是否停止在与上一次的位置不同的值
                if (contrastValue != seekBar.getProgress()) {
                    // 向设备发送指令
                    sendCommand(
                            CommandCodes.CommandType.CMD_REQ_CONTRAST_SET
                                    .ordinal(), seekBar.getProgress()-4);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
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
                // Steps down from the bar's current position, not from the confirmed value. At 0
                // it stays 0, and -4 is still sent.
                pendingProgress = contrastBar.getProgress();
                pendingProgress--;
                if (pendingProgress < 0) {
                    pendingProgress = 0;
                }
                contrastBar.setProgress(pendingProgress);
                Logger.info("ContrastActivity","--------"+ pendingProgress);
                sendCommand(CommandCodes.CommandType.CMD_REQ_CONTRAST_SET
                        .ordinal(),pendingProgress-4);

                break;
            case R.id.add_layout:
                // At 8 it stays 8, and 4 is still sent.
                pendingProgress = contrastBar.getProgress();
                pendingProgress++;
                if (pendingProgress > 8) {
                    pendingProgress = 8;
                }
                contrastBar.setProgress(pendingProgress);
                Logger.info("ContrastActivity","--------"+ pendingProgress);
                sendCommand(CommandCodes.CommandType.CMD_REQ_CONTRAST_SET
                        .ordinal(),pendingProgress-4);

                break;
        }
    }

    /**
     * 开启视频预览
     */
    private void startPreview() {
        Logger.trace(TAG, "Thread is previewStart");
        // Creates an AVC decoder that renders to the preview surface and starts VideoDecoder on
        // it, with code 18 as its handler message. Live555Handler.init runs only after that setup
        // succeeds.
        if (decoder == null) {
            try {
                Logger.debug(TAG, "tart");
                decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                decoder.configure(AvcFormat.VIDEO_FORMAT, previewView.getHolder().getSurface(), null, 0);
                decoder.start();
                videoDecoder = new VideoDecoder();
                videoDecoder.setCodec(decoder);
                videoDecoder.setHandler(handler, 18);
                videoDecoder.start();


            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug(TAG, "不支持硬解码_error:" + e.getMessage());
                // On failure the codec is released and decoder stays null so the next call
                // retries. Live555Handler.init is not run, as there is no decoder to feed.
                if (decoder != null) {
                    decoder.release();
                }
                decoder = null;
                return;
            }
            Live555Handler.init();
        } else {
            Logger.debug(TAG, "tart not null");
        }
    }

    /**
     * 关闭视频预览
     */
    private void stopPreview() {
        // Live555 is shut down before the codec is released. The decoder work is skipped when no
        // decoder exists, but hiding the surface and disabling the controls still happen.
        if (decoder != null) {
            Logger.info(TAG, "SDL top recording");
            Live555Handler.shutDown();
            if (decoder != null) {
                try {
                    // decoder.stop is skipped when VideoDecoder reports a decode error, and an
                    // IllegalStateException from stop is caught so release still runs.
                    if (videoDecoder != null && !videoDecoder.isDecodeError()) {
                        try {
                            decoder.stop();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    decoder.release();
                    decoder = null;
                    if (videoDecoder != null) {
                        videoDecoder.stopDecoding();
                        videoDecoder = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.info(TAG, "top:" + e.toString());
                }
            }
            Logger.info(TAG, "SDL top end");
        }
        previewView.setAlpha(0.0f);
        setControlsEnabled(false);
    }

    /**
     * Live555库播放结果回调函数
     *
     * @param result
     */
    public void playResult(final int result) {
        Logger.info(TAG, "playResult:" + result);
        // Result 0 posts code 2 and any other value posts code 3, which stops the preview and
        // suggests checking the network.
        handler.sendEmptyMessage(result == 0 ? 2 : 3);
    }

    @Override
    public void onFrame(byte[] frame) {
        // Frames that arrive before startPreview or after stopPreview, when videoDecoder is null,
        // are dropped.
        if(frame!=null&&videoDecoder!=null){
            videoDecoder.queueFrame(frame);

        }
    }

    /**
     * 是否在运行的等待服务器连接线程
     */
    public class WaitForDeviceThread extends Thread {
        /**
         * Volatile so that setRunning(false) from the main thread is seen by the retry loop.
         */
        private volatile boolean isRunning = true;

        public void setRunning(boolean isRunning) {
            this.isRunning = isRunning;
        }

        @Override
        public void run() {
            while (isRunning) {
                if (!connection.connect()) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Code 4 starts the preview and enables the controls; code 17 then dismisses
                    // the dialog and clears waitThread.
                    handler.sendEmptyMessage(4);// 开启预览
                    handler.sendEmptyMessage(17);
                    isRunning = false;
                }
            }
        }
    }


    /**
     * 发送指令
     */
    public void sendCommand(final int cmd, final int value) {
        // Each command gets its own thread so network I/O stays off the main thread. Success posts
        // code 0 and failure posts code 1, which shows a toast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String command = CommandBuilder.buildCommand(cmd, value);
                handler.sendEmptyMessage(connection.sendCommand(command) ? 0 : 1);
            }
        }).start();
    }

    /**
     * 向服务器接口Tcp发送指令返回的数据
     */
    public void onMessage(String json) {
            Logger.info(TAG, "upData:" + json);
            // This marker string signals a TCP receive failure and maps to code 16. Any other text
            // is parsed as JSON whose CMD and RESULT fields are numeric strings, with CMD used as
            // an ordinal of CommandType.
            if (json.equals("tcp_fail_receive")) {
                handler.sendEmptyMessage(16);
            } else {
                try {
                    JSONObject o = new JSONObject(json);
                    int cmd = Integer.valueOf(o.getString("CMD"));
                    int resultCode = Integer.valueOf(o.getString("RESULT"));
                    CommandCodes.CommandType commandType = CommandCodes.CommandType
                            .values()[cmd];
                    Message msg = handler.obtainMessage();
                    // For example, CMD_REQ_CONTRAST_SET with RESULT "0" posts 8, and a nonzero
                    // RESULT posts 9 carrying that code in arg1. Other command types keep the
                    // obtained message's default code.
                    switch (commandType) {
                        case CMD_REQ_VID_ENC_PREVIEW_ON:
                            msg.what = (resultCode == 0) ? 4 : 6;
                            break;
                        case CMD_REQ_VID_ENC_PREVIEW_OFF:
                            msg.what = (resultCode == 0) ? 5 : 7;
                            break;
                        case CMD_REQ_CONTRAST_SET:
                            msg.what = (resultCode == 0) ? 8 : 9;
                            break;
                    }
                    msg.arg1 = resultCode;
                    handler.sendMessage(msg);
                } catch (JSONException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    // Unparsable replies, and CMD values outside the enum, are logged and post
                    // nothing.
                    e.printStackTrace();
                }
            }
    }
}
