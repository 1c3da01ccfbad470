/*
 * Handles the take-off and lock button: a press held for one second runs the unlock checks, while
 * a shorter tap lands when H264Activity.locked is clear. The unlock checks run on a handler and go
 * through one notice per abnormal sensor flag, the stored calibration status and one or two tip
 * dialogs before unlock is called for the indoor or outdoor mode. unlock starts an auto-lock
 * countdown on ControlClient's executor that calls land after about five seconds unless
 * setLocked(true) was called. Touches are ignored while H264Activity reports no connection or
 * takeOffBlocked is set.
 */
package com.tornerio.touch;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;
import com.tortador.mr100.app.H264Activity;
import com.tortador.mr100.util.CacheStore;
import com.tortador.mr100.util.Logger;
import com.tornerio.dialog.IndoorTipsDialog;
import com.tornerio.dialog.IndoorTipsDialog.IndoorTipsListener;
import com.tornerio.dialog.NotificationDialog;

import control.ControlClient;

/**
 * 起降
 */
public class TakeOffTouchListener implements View.OnTouchListener {

    private ImageView lockIcon;
    private ImageView takeOffIcon;
    /**
     * Cast to H264Activity on each touch and in land, so it must be that activity.
     */
    private Context context;
    private static long lastTapTime = 0;
    /**
     * Filled from context on every touch; the handler uses it, and its message is only posted from
     * onTouch, so it is set before any use.
     */
    private H264Activity activity;
    /**
     * Local lock flag, separate from H264Activity.locked. Only AutoLockThread reads it: if it is
     * true when the countdown ends, the automatic landing is skipped. setLocked sets it and land
     * clears it.
     */
    private boolean locked;
    /**
     * Counts 100 ms ticks; unlock sets 50, so the automatic landing comes about 5 seconds later.
     */
    private int autoLockCountdown;
    private RelativeLayout controlPanel;
    /**
     * The what that onTouch posts on press and checks and removes on release.
     */
    private final int unlockStep = 1;
    /**
     * Created with the field, so it runs on the looper of the thread that constructs this
     * listener, and the delayed unlockStep message shows its dialogs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case unlockStep:
                    // Any abnormal flag blocks unlocking and shows one notice per flagged sensor,
                    // all under the same tag.
                    if (activity.baroAbnormal || activity.insAbnormal || activity.magAbnormal || activity.gpsAbnormal) {
                        if (activity.baroAbnormal) {
                            NotificationDialog notificationDialog = new NotificationDialog();
                            notificationDialog
                                    .setMessageResId(R.string.hardware_baro_abnormal_unable_to_fly);
                            notificationDialog.setStyle(
                                    DialogFragment.STYLE_NORMAL,
                                    R.style.Translucent_Origin);
                            notificationDialog.show(activity.getSupportFragmentManager(),
                                    "fix_type");
                        }
                        if (activity.insAbnormal) {
                            NotificationDialog notificationDialog = new NotificationDialog();
                            notificationDialog
                                    .setMessageResId(R.string.hardware_acc_abnormal_unable_to_fly);
                            notificationDialog.setStyle(
                                    DialogFragment.STYLE_NORMAL,
                                    R.style.Translucent_Origin);
                            notificationDialog.show(activity.getSupportFragmentManager(),
                                    "fix_type");
                        }
                        if (activity.magAbnormal) {
                            NotificationDialog notificationDialog = new NotificationDialog();
                            notificationDialog
                                    .setMessageResId(R.string.hardware_mag_abnormal_unable_to_fly);
                            notificationDialog.setStyle(
                                    DialogFragment.STYLE_NORMAL,
                                    R.style.Translucent_Origin);
                            notificationDialog.show(activity.getSupportFragmentManager(),
                                    "fix_type");
                        }
                        if (activity.gpsAbnormal) {
                            NotificationDialog notificationDialog = new NotificationDialog();
                            notificationDialog
                                    .setMessageResId(R.string.hardware_gps_abnormal_unable_to_fly);
                            notificationDialog.setStyle(
                                    DialogFragment.STYLE_NORMAL,
                                    R.style.Translucent_Origin);
                            notificationDialog.show(activity.getSupportFragmentManager(),
                                    "fix_type");
                        }
                    } else {
                        // Status 3 always ends at the calibration tip; other values go to the
                        // indoor or outdoor choice, where each branch checks the status again.
                        int status = CacheStore.getCalibrationStatus(activity);
                        if (status == 3) {
                            activity.showCalibrationTip(null);
                        }else {
                            // The first tip's confirm leads to the indoor path through a second
                            // tip, and its cancel leads to the outdoor checks. With the status
                            // rules below, 1 allows only indoor, 2 only outdoor and 0 both.
                            IndoorTipsDialog tipsDialog = new IndoorTipsDialog();
                            tipsDialog.setConfirmListener(new IndoorTipsListener() {
                                @Override
                                public void onConfirm() {
                                    // Second confirmation for indoor flight, with continue and
                                    // cancel texts; its continue button runs the check below.
                                    IndoorTipsDialog tipsDialog = new IndoorTipsDialog();
                                    tipsDialog.setConfirmListener(new IndoorTipsListener() {
                                        @Override
                                        public void onConfirm() {
                                            int status = CacheStore.getCalibrationStatus(activity);
                                            // The status is read again here, after both dialogs,
                                            // rather than reusing the earlier value.
                                            if (status == 1 || status == 0) {
                                                // The indoor mode is stored on AppManager before
                                                // unlock starts the countdown.
                                                AppManager.getInstance().setIndoorPattern(true);
                                                unlock();
                                            } else {
                                                activity.showCalibrationTip(null);
                                            }
                                        }
                                    });
                                    tipsDialog.setConfirmText(activity.getResources().getString(R.string.btn_continue));
                                    tipsDialog.setCancelText(activity.getResources().getString(R.string.cancle));
                                    tipsDialog.setMessage(activity.getResources().getString(R.string.warning2));
                                    tipsDialog.setStyle(DialogFragment.STYLE_NORMAL,
                                            R.style.Translucent_Origin);
                                    tipsDialog.show(activity.getSupportFragmentManager(),
                                            "fix_type");
                                }
                            });
                            tipsDialog.setCancelListener(new IndoorTipsListener() {

                                @Override
                                public void onConfirm() {
                                    int status = CacheStore.getCalibrationStatus(activity);
                                    // Outdoor unlock needs status 2 or 0, more than 7 satellites
                                    // and altitude above lowAltitude. For example, 8 satellites
                                    // pass and 7 do not.
                                    if (status == 2 || status == 0) {
                                        if (H264Activity.satelliteCount > 7
                                                && activity.altitude > H264Activity.lowAltitude) {
                                            AppManager.getInstance().setIndoorPattern(false);
                                            unlock();
                                        } else {
                                            // Shown when the status allows outdoor flight but the
                                            // satellite count or altitude is too low; the drone
                                            // stays locked.
                                            NotificationDialog notificationDialog = new NotificationDialog();
                                            notificationDialog.setMessageResId(R.string.gps_lows_cant_takeoff);
                                            notificationDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                                            notificationDialog.show(activity.getSupportFragmentManager(), "fix_type");
                                        }
                                    } else {
                                        activity.showCalibrationTip(null);
                                    }
                                }

                            });
                            tipsDialog.setMessage(activity.getResources().getString(R.string.warning1));
                            tipsDialog.setStyle(DialogFragment.STYLE_NORMAL,
                                    R.style.Translucent_Origin);
                            tipsDialog.show(activity.getSupportFragmentManager(),
                                    "fix_type");
                        }
                    }
                    break;
            }
        }
    };

    public TakeOffTouchListener(Context context, ImageView lockIcon,
                                ImageView takeOffIcon, RelativeLayout controlPanel) {
        this.context = context;
        this.lockIcon = lockIcon;
        this.takeOffIcon = takeOffIcon;
        this.controlPanel = controlPanel;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        activity = (H264Activity) context;
        // Both early returns leave the event unconsumed and post nothing, so neither unlock nor
        // landing can start.
        if (!H264Activity.isConnected()) {
            return false;
        }
        if (H264Activity.takeOffBlocked) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The controls' auto-hide stops on press. This listener restarts it only on the
                // short-tap landing path.
                activity.setAutoHide(false);
                // Unlock needs a hold of 1000 ms: the message fires while the finger is still
                // down, and releasing earlier removes it.
                handler.sendEmptyMessageDelayed(unlockStep, 1000);
                break;
            case MotionEvent.ACTION_UP:
                // A pending message means the press lasted under a second, so it is cancelled; if
                // the drone is unlocked it lands and auto-hide restarts. When locked, a short tap
                // does nothing and auto-hide stays off.
                if (handler.hasMessages(unlockStep)) {
                    handler.removeMessages(unlockStep);
                    if (!H264Activity.locked) {
                        land();
                        activity.setAutoHide(true);
                        return false;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Sets H264Activity.locked, swaps the icons, disables take-off and shows the control panel. It also
     * resets the local locked flag so the next auto-lock countdown is not skipped.
     */
    private void land() {
        Logger.info("landing_img", "landing_img");
        // The global flag makes the next short tap skip landing until unlock clears it.
        H264Activity.locked = true;
        H264Activity activity = (H264Activity) context;
        activity.setImage(takeOffIcon, R.drawable.take_off_gray);
        activity.setImage(lockIcon, R.drawable.lock);
        setLocked(false);
        activity.landingRequested = true;
        activity.setIconEnabled(takeOffIcon, false);
        activity.postVisibility(controlPanel, true);
    }

    public void unlock() {
        // hasUnlocked only goes from false to true here.
        if (!H264Activity.hasUnlocked) {
            H264Activity.hasUnlocked = true;
        }
        takeOffIcon.setEnabled(true);
        takeOffIcon.setImageResource(R.drawable.take_off);
        lockIcon.setImageResource(R.drawable.unlock);
        // Clearing the global lock lets a later short tap land.
        H264Activity.locked = false;
        // Each unlock restarts the count at 50; the counter is shared with any AutoLockThread
        // already running.
        autoLockCountdown = 50;
        // The Thread subclass is only handed over as a task, so run executes on the executor's
        // thread and sleep is the static Thread.sleep, which pauses that thread.
        ControlClient.executor.submit(new AutoLockThread());
    }

    private class AutoLockThread extends Thread {
        @Override
        public void run() {
            try {
                while (autoLockCountdown > 0) {
                    sleep(100);
                    autoLockCountdown--;
                    // Landing is checked only when the count reaches zero: if setLocked(true) was
                    // called by then, the countdown ends without landing.
                    if (!locked && autoLockCountdown == 0) {
                        land();
                        Logger.warn("lock", "自动上锁");
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
