/*
 * Lets the user pick one of six camera white-balance modes while showing a live H.264 preview from
 * the device. When the window gains focus, connectDevice either starts the preview at once or
 * shows a loading dialog and runs ConnectThread until the TCP client connects. Results from that
 * thread, from command sender threads, from the TCP listener and from the Live555 callbacks are
 * posted as numbered messages to messageHandler, which changes views on the UI thread. A tapped
 * mode is committed only when the device's JSON reply for the set command reports result 0. The
 * codec and surface fields are static, so one decoder is shared by every instance and startPreview
 * skips setup while one exists.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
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

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class WhiteBalanceActivity extends HandlerActivity implements View.OnClickListener, MessageListener, PreviewListener {

    private static SurfaceView previewSurface;
    /**
     * Null whenever no preview runs; startPreview and stopPreview test it to decide whether to set
     * up or tear down, so it must be set back to null after each release.
     */
    private static MediaCodec mediaCodec;

    private AppManager deviceController;
    private TcpControl deviceClient;
    private ConnectThread connectThread;

    private LinearLayout backLayout, awbLayout, sunshineLayout, cloudyLayout, nightLayout, lightLayout, candleLayout;
    private ImageView awbImage, sunshineImage, cloudyImage, nightImage, lightImage, candleImage;
    /**
     * Indexed by mode code, slot 0 the auto image through slot 5 the candle image, matching the
     * codes onClick passes to selectMode; bindModeImages fills it, so it must run after initViews
     * and before highlightMode.
     */
    private ImageView[] modeImages = new ImageView[6];

    private VideoDecoder videoDecoder;
    private LoadingDialog loadingDialog;

    private int whiteBalanceMode;//current
    /**
     * Copied into whiteBalanceMode only by message 8; a failed reply leaves it unused, and a
     * second tap before the reply overwrites it.
     */
    private int pendingMode;//being applied
    private FrameLayout mainLayout;
    private static int activeCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_white_balance);

        deviceController = AppManager.getInstance();
        deviceController.addActivity(this);
        deviceClient = TcpControl.getInstance(this);
        initViews();
        bindModeImages();
        whiteBalanceMode = deviceController.getCameraInfo().getWhiteBalance();
        highlightMode(whiteBalanceMode);
    }

    public void bindModeImages() {
        modeImages[0] = awbImage;
        modeImages[1] = sunshineImage;
        modeImages[2] = cloudyImage;
        modeImages[3] = nightImage;
        modeImages[4] = lightImage;
        modeImages[5] = candleImage;
    }

    /**
     * Selects only the image whose index equals mode and clears the rest, so a mode outside 0 to 5
     * clears all six.
     */
    public void highlightMode(int mode) {
        for (int i = 0; i < modeImages.length; i++) {
            modeImages[i].setSelected(mode == i);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        deviceClient.setListener(this);
        Live555Handler.setPreviewListener(this);
        WakeLockUtil.acquireWakeLock(getApplicationContext());
        // Mode rows stay disabled until a connection is confirmed, either by message 4 or by
        // connectDevice finding the socket already connected.
        setControlsEnabled(false);
        Logger.i("WhiteBalanceActivity", "onResume");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.i("WhiteBalanceActivity", "onWindowFocusChanged:" + hasFocus);
        if (hasFocus) {
            // Connecting is tied to focus rather than to onResume, so it runs again whenever focus
            // comes back.
            connectDevice();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        WakeLockUtil.releaseWakeLock();
        // Drops any queued message 18 so the preview surface is not made visible again after the
        // pause.
        messageHandler.removeMessages(18);
        // Preview and connection wait are torn down here only in landscape; in portrait they keep
        // running until onDestroy or a later pause.
        if (isLandscape()) {
            stopPreview();
            dismissInitDialog();
        } 			
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        deviceController.removeActivity(this);
        // A portrait pause leaves the preview running; it ends with the screen, so the static
        // codec is free for the next instance and Live555 stops.
        stopPreview();
        dismissInitDialog();
    }

    public void dismissInitDialog() {
        Logger.d("WhiteBalanceActivity", "dimissInitDialog");
        // Clearing the flag ends the loop, and interrupt cuts short a pending one-second sleep so
        // the thread sees the flag sooner.
        if (connectThread != null) {
            Logger.d("WhiteBalanceActivity", "dimissInitDialog stopThread");
            connectThread.setRunning(false);
            connectThread.interrupt();
            connectThread = null;
        }

        if (loadingDialog != null) {
            Logger.d("WhiteBalanceActivity", "x   dimssLoadingDialog");
            loadingDialog.dismissLoading();
            loadingDialog = null;
        }
    }

    public void connectDevice() {
        if (!deviceClient.isConnected()) {
            // With no current context neither the dialog nor the connect thread is started.
            if (getCurrentContext() == null) {
                Logger.d("WhiteBalanceActivity", "xxxxxxx");
            } else {
                // A wait from an earlier focus gain is ended first.
                dismissInitDialog();
                loadingDialog = new LoadingDialog(this);
                // When this listener's onDismiss is called it closes the dialog and finishes the
                // activity, so leaving the wait leaves the screen.
                loadingDialog.showLoading(getResources().getString(R.string.scan_device),
                        new LoadingDialog.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                connectThread = new ConnectThread();
                connectThread.start();
            }
        } else {
            // Already connected: the preview starts directly and no dialog is shown.
            startPreview();
            setControlsEnabled(true);
        }
    }	

    /** Polls once a second until the socket is connected, then starts the preview and closes the dialog. */
    public class ConnectThread extends Thread {
        /**
         * Volatile because dismissInitDialog clears it from the UI thread while run reads it on
         * this thread.
         */
        private volatile boolean running = true;

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            while (running) {
                // connect is retried until it returns true, with a one-second sleep after each
                // failure.
                if (!deviceClient.connect()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Both go to the same handler in this order, so preview setup (4) runs before
                    // the dialog is closed (17); clearing running ends the loop without waiting
                    // for dismissInitDialog.
                    messageHandler.sendEmptyMessage(4);
                    messageHandler.sendEmptyMessage(17);
                    running = false;
                }
            }
        }
    }

    /**
     * Only the six mode rows are switched; the back row stays clickable.
     */
    public void setControlsEnabled(boolean enabled) {
        awbLayout.setEnabled(enabled);
        sunshineLayout.setEnabled(enabled);
        cloudyLayout.setEnabled(enabled);
        nightLayout.setEnabled(enabled);
        lightLayout.setEnabled(enabled);
        candleLayout.setEnabled(enabled);
    }

    private void initViews() {
        previewSurface = (SurfaceView) findViewById(R.id.surfaceview);
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);
        mainLayout = (FrameLayout) findViewById(R.id.main_layout);
        mainLayout.setLayoutParams(LayoutSizer.sizeToScreen(getCurrentContext(), mainLayout));

        awbLayout = (LinearLayout) findViewById(R.id.awb_layout);
        awbLayout.setOnClickListener(this);
        sunshineLayout = (LinearLayout) findViewById(R.id.sunshine_layout);
        sunshineLayout.setOnClickListener(this);
        cloudyLayout = (LinearLayout) findViewById(R.id.cloudy_layout);
        cloudyLayout.setOnClickListener(this);
        nightLayout = (LinearLayout) findViewById(R.id.night_layout);
        nightLayout.setOnClickListener(this);
        lightLayout = (LinearLayout) findViewById(R.id.light_layout);
        lightLayout.setOnClickListener(this);
        candleLayout = (LinearLayout) findViewById(R.id.candle_layout);
        candleLayout.setOnClickListener(this);

        awbImage = (ImageView) findViewById(R.id.awb_img);
        sunshineImage = (ImageView) findViewById(R.id.sunshine_img);
        cloudyImage = (ImageView) findViewById(R.id.cloudy_img);
        nightImage = (ImageView) findViewById(R.id.night_img);
        lightImage = (ImageView) findViewById(R.id.light_img);
        candleImage = (ImageView) findViewById(R.id.candle_img);
    }

    /**
     * Created on the UI thread with the activity, so handleMessage runs there; codes 0 and 2 are
     * posted but have no case and are ignored.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Posted by sendCommand when the command could not be sent; a successful send
                // posts 0.
                case 1:
                    Toast.makeText(WhiteBalanceActivity.this,
                            getResources().getString(R.string.server_respond),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 18:
                    // Reveals the surface that stopPreview hid; VideoDecoder receives this handler
                    // and code 18 in startPreview.
                    previewSurface.setAlpha(1.0F);
                    break;
                case 3:
                    stopPreview();
                    break;
                // Comes from ConnectThread after connecting or from a successful preview-on reply.
                case 4:
                    setControlsEnabled(true);
                    startPreview();
                    break;
                // Codes 5, 6 and 7 only re-enable the mode rows; the preview-off replies and a
                // failed preview-on reply change nothing else.
                case 5:
                    setControlsEnabled(true);
                    break;
                case 6:
                    setControlsEnabled(true);
                    break;
                case 7:
                    setControlsEnabled(true);
                    break;
                case 8:
                    setControlsEnabled(true);
                    // The device accepted the set command, so the pending code becomes current and
                    // is written back to the shared camera info that onCreate reads.
                    whiteBalanceMode = pendingMode;
                    highlightMode(whiteBalanceMode);
                    deviceController.getCameraInfo().setWhiteBalance(whiteBalanceMode);
                    break;
                case 9:
                    setControlsEnabled(true);
                    // The highlight returns to the last accepted mode and the toast appends the
                    // device's result code, e.g. a RESULT of 3 shows the fail text followed by 3.
                    highlightMode(whiteBalanceMode);
                    Toast.makeText(WhiteBalanceActivity.this,
                            getResources().getString(R.string.set_fail) + msg.arg1,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 16:
                    // A receive failure on the socket: while not paused the preview is torn down
                    // and connectDevice either restarts it or begins a new connect wait.
                    if (!isPaused()) {
                        setControlsEnabled(true);
                        stopPreview();
                        connectDevice();
                    }
                    break;
                case 17:
                    dismissInitDialog();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The codes passed to selectMode match the slots filled in bindModeImages.
        switch (v.getId()) {
            case R.id.back_layout:
                onBackPressed();
                break;
            case R.id.awb_layout:
                selectMode(0);
                break;
            case R.id.sunshine_layout:
                selectMode(1);
                break;
            case R.id.cloudy_layout:
                selectMode(2);
                break;
            case R.id.night_layout:
                selectMode(3);
                break;
            case R.id.light_layout:
                selectMode(4);
                break;
            case R.id.candle_layout:
                selectMode(5);
                break;
            default:
                break;
        }
    }

    public void selectMode(int code) {
        // The highlight is not changed here; it moves only when the reply arrives. E.g. tapping
        // the night row sends value 3 and, on result 0, message 8 selects modeImages[3].
        pendingMode = code;
        sendCommand(CommandCodes.CommandType.CMD_REQ_AUTO_AWB_SET.ordinal(), pendingMode);
    }

    public void sendCommand(final int cmd, final int val) {
        // Sending runs on its own thread and reports only success or failure to the handler; the
        // device's answer arrives later through onMessage.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String command = CommandBuilder.buildCommand(cmd, val);
                messageHandler.sendEmptyMessage(deviceClient.sendCommand(command) ? 0 : 1);
            }
        }).start();
    }

    private void startPreview() {
        Logger.v("WhiteBalanceActivity", "Thread is " + "previewStart");
        // An existing codec means a preview is already running, so the call only logs.
        if (mediaCodec == null) {
            try {
                Logger.d("WhiteBalanceActivity", "tart");
                mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                mediaCodec.configure(AvcFormat.VIDEO_FORMAT, previewSurface.getHolder().getSurface(), null, 0);
                mediaCodec.start();
                // The decoder is created only after the codec has started, so onFrame sees a
                // non-null decoder only when there is a running codec to feed.
                videoDecoder = new VideoDecoder();
                videoDecoder.setCodec(mediaCodec);
                videoDecoder.setHandler(messageHandler, 18);
                videoDecoder.start();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.d("WhiteBalanceActivity", "不支持硬解码_error:" + e.getMessage());
                // After a failed setup the codec is released and stays null, so onFrame has no
                // decoder. Live555Handler.init() is not run, as there is no decoder to feed.
                if (mediaCodec != null) {
                    mediaCodec.release();
                }
                mediaCodec = null;
                return;
            }
            // The frame source starts last, after codec and decoder exist.
            Live555Handler.init();
        } else {
            Logger.d("WhiteBalanceActivity", "tart not null");
        }
    }

    private void stopPreview() {
        if (mediaCodec != null) {
            Logger.i("WhiteBalanceActivity", "SDL top recording");
            // The stream is shut down first, before the codec and decoder it feeds are released.
            Live555Handler.shutDown();
            if (mediaCodec != null) {
                try {
                    // stop is skipped when the decoder reported an error, and an
                    // IllegalStateException from stop is caught, so release still runs.
                    if (videoDecoder != null && !videoDecoder.isDecodeError()) {
                        try {
                            mediaCodec.stop();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    mediaCodec.release();
                    mediaCodec = null;
                    if (videoDecoder != null) {
                        videoDecoder.stopDecoding();
                        videoDecoder = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.i("WhiteBalanceActivity", "top:" + e.toString());
                }
            }
            Logger.i("WhiteBalanceActivity", "SDL top end");
        }

        // These run even when no codec exists, so each call leaves the surface hidden and the mode
        // rows disabled.
        previewSurface.setAlpha(0.0F);
        setControlsEnabled(false);
    }

    @Override
    public void playResult(int result) {
        Logger.i("WhiteBalanceActivity", "playResult:" + result);
        // Result 0 posts 2, which has no handler case; any other result posts 3 and stops the
        // preview.
        messageHandler.sendEmptyMessage(result == 0 ? 2 : 3);
    }

    @Override
    public void onFrame(byte[] bytes) {
        // Frames that arrive while no decoder exists, such as before startPreview or after
        // stopPreview, are dropped.
        if (bytes != null) {
            if (videoDecoder != null) {
                videoDecoder.queueFrame(bytes);
            }
        }
    }

    @Override
    public void onMessage(String message) {
        Logger.i("WhiteBalanceActivity", "upData:" + message);
        // This marker string from the TCP client reports a receive failure; any other text is
        // parsed as a JSON reply.
        if (message.equals("tcp_fail_receive")) {
            messageHandler.sendEmptyMessage(16);
        } else {
            Message msg;
            try {
                JSONObject jsonObject = new JSONObject(message);
                // CMD and RESULT are parsed to ints; CMD is used as a CommandType ordinal, so a
                // negative or too-large value throws and the reply is dropped by the catch below.
                int type = Integer.valueOf(jsonObject.getString("CMD"));
                int result = Integer.valueOf(jsonObject.getString("RESULT"));
                CommandCodes.CommandType cmd = CommandCodes.CommandType.values()[type];
                // obtainMessage starts with what 0, so a reply for any command not listed below
                // keeps 0 and is ignored by the handler.
                msg = messageHandler.obtainMessage();
                switch (cmd) {
                    case CMD_REQ_VID_ENC_PREVIEW_OFF:
                        msg.what = (result == 0 ? 5 : 7);
                        break;
                    case CMD_REQ_VID_ENC_PREVIEW_ON:
                        msg.what = (result == 0 ? 4 : 6);
                        break;
                    case CMD_REQ_AUTO_AWB_SET:
                        msg.what = (result == 0 ? 8 : 9);
                        break;
                }
                // Only message 9 uses arg1, to show the failure code.
                msg.arg1 = result;
                messageHandler.sendMessage(msg);
            } catch (JSONException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }
}
