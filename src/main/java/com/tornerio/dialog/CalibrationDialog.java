/*
 * Shows accelerometer calibration progress in a dialog by polling the static calibration state on
 * H264Activity from a background thread and posting messages to a handler. onCreateView inflates
 * the layout, sets the message text and starts the poller. The poller first waits until progress
 * arrives or a calibration seen running is marked done. It then posts the percentage every 50 ms
 * until the done flag is set or the progress falls, and finally posts completion or failure.
 * Dismissing the dialog clears keepWaiting, which ends the poller at its next check.
 */
package com.tornerio.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortador.mr100.R;
import com.tortador.mr100.app.H264Activity;
import com.tortador.mr100.util.CacheStore;
import com.tortador.mr100.util.Logger;

public class CalibrationDialog extends DialogFragment {

    private TextView confirmView;
    private TextView messageView;
    private int messageResId;
    private String message;
    private View rootView;
    private Thread waitThread;
    private int lastProgress = 0;
    /**
     * Cleared by onDismiss; both polling loops read it, so the thread stops within one sleep of a
     * dismissal.
     */
    private boolean keepWaiting = true;
    /** Set when the dialog is restored after its screen was recreated, see startWaiting. */
    private boolean restored;

    /**
     * Built with the dialog, so its messages run on the looper of the thread that creates it. What
     * 1 shows message followed by arg1 and a percent sign, so arg1 45 ends the label with "45%"; 2
     * shows completion; 3 shows failure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.debug("test", "msg.arg1=" + msg.arg1);
            switch (msg.what) {
                case 1:
                    messageView.setText(message + msg.arg1 + "%");
                    break;
                case 2:
                    // isAdded guards getResources, which needs the fragment attached; the confirm
                    // button is shown even when detached.
                    if (isAdded()) {
                        messageView.setText(getResources().getString(R.string.acc_complete));
                        // 记录加速度计校准完毕的标志
                        CacheStore.setAccCalibrationStatus(H264Activity.appContext, 1);
                    }
                    confirmView.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    if (isAdded()) {
                        messageView.setText(getResources().getString(R.string.acc_complete_fail));
                        CacheStore.setAccCalibrationStatus(H264Activity.appContext, 1);
                    }
                    confirmView.setVisibility(View.VISIBLE);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public static boolean shown = false;

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        keepWaiting = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.notification_progress, container,
                false);
        initViews();
        if (messageResId != 0) {
            messageView.setText(messageResId);
            // The resolved text is kept in message because every progress update rebuilds the
            // label from it.
            message = messageView.getText().toString();
        } else if (message != null) {
            messageView.setText(message);
        }

        // Must be set before startWaiting, since the poller reads it when it begins; a non-null
        // bundle means the dialog was recreated.
        restored = savedInstanceState != null;
        startWaiting();
        return rootView;
    }

    public void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    private void initViews() {
        confirmView = (TextView) rootView.findViewById(R.id.tv_confirm);
        messageView = (TextView) rootView.findViewById(R.id.tv_exit_app);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Starts a new polling thread. It ends once calibration is done, the progress falls (failed) or
     * the dialog is dismissed.
     */
    public void startWaiting() {

        waitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A done flag not yet seen cleared is the previous calibration's, which the drone
                // clears when this one starts; in a restored dialog it is this one's.
                boolean started = restored;
                while (true) {
                    // started turns true once the done flag is seen clear. The test below keeps
                    // sleeping in 100 ms steps while the done flag is still the stale one, or
                    // while no progress has arrived yet; a dismissal breaks out at once.
                    started |= !H264Activity.accCalibrationDone;
                    Logger.debug("android7.0", "循环等待校准" + H264Activity.calibrationProgress);
                    // 刚打开时进度为0，要等到有进度数据（或校准完成、对话框关闭）后再开始每隔50ms发送进度
                    if ((H264Activity.accCalibrationDone ? !started : H264Activity.calibrationProgress <= 0) && keepWaiting){
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
                // Progress must not fall: for example 10, 30, 30 keep the loop going, but 30 then
                // 5 exits it, and with the done flag still clear that is reported as failure.
                while (!H264Activity.accCalibrationDone && H264Activity.calibrationProgress >= lastProgress) {
                    Message msg = handler.obtainMessage();
                    msg.arg1 = H264Activity.calibrationProgress;
                    msg.what = 1;
                    lastProgress = H264Activity.calibrationProgress;
                    msg.sendToTarget();
                    // 每隔50ms发送一次进度
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!keepWaiting){
                        break;
                    }
                }
                // Completion is posted when the flag is set, failure when the progress fell, nothing
                // after a dismissal.
                if (H264Activity.accCalibrationDone || keepWaiting) {
                    Message msg = handler.obtainMessage();
                    msg.what = H264Activity.accCalibrationDone ? 2 : 3;
                    msg.sendToTarget();
                }
            }
        });
        waitThread.start();
    }

}
