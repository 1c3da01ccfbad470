/*
 * Counts seconds down on ControlClient.executor, updating a TextView through H264Activity each
 * second and calling a listener once zero has been reached. Cancel and restart are coordinated
 * through the stopped flag and the current field, while the seconds field is shared across runs.
 */
package com.tornerio.core;

import android.os.Handler;
import android.widget.TextView;

import com.tortador.mr100.app.H264Activity;

import control.ControlClient;

public class CountdownController {
    private H264Activity activity;
    private TextView textView;
    private int seconds = 0;
    private boolean stopped = false;
    // The latest started thread; an earlier one ends at its next check.
    private volatile CountdownThread current;
    private CountdownListener listener;
    private Handler handler;

    public interface CountdownListener {
        void onFinished();
    }

    public CountdownController(H264Activity activity, TextView textView, int seconds, Handler handler) {
        this.activity = activity;
        this.textView = textView;
        this.seconds = seconds;
        this.handler = handler;
    }

    public void cancel() {
        // Hides the text straight away through the activity.
        stopped = true;
        activity.postVisibility(textView, false);
    }

    /**
     * current is set before submitting, so the new thread already matches it; seconds is not
     * reset, so a restart resumes from the remaining count.
     */
    public void startCountdown(CountdownListener listener) {
        CountdownThread thread = new CountdownThread();
        current = thread;
        ControlClient.executor.submit(thread);
        this.listener = listener;
        stopped = false;
    }

    private class CountdownThread extends Thread {

        @Override
        public void run() {
            while (true) {
                // Message 118 goes out on each pass that starts below 4. With seconds = 5 it is
                // sent at 3, 2, 1 and 0, the text shows 4 down to 0, and onFinished runs on the
                // sixth pass, about six seconds in.
                if (seconds < 4) {
                    handler.sendEmptyMessage(118);
                }
                try {
                    synchronized (this) {
                        sleep(1000);
                    }
                } catch (InterruptedException e) {
                    // An interrupted sleep is only logged; the loop carries on to its checks.
                    e.printStackTrace();
                }

                // Checked after the sleep, so a cancel or a newer start takes effect within a
                // second and the listener is not called.
                if (stopped || current != this) break;
                if (seconds == 0) {
                    if (listener != null) {
                        listener.onFinished();
                    }
                    break;
                }

                seconds--;
                activity.updateTimerText(textView, seconds);
            }
        }
    }
}
