/*
 * Counts seconds up from zero on ControlClient.executor, writing each count to a TextView through
 * H264Activity; stop wakes the waiting thread early through a class-wide lock.
 */
package com.tornerio.core;

import android.widget.TextView;

import com.tortador.mr100.app.H264Activity;

import control.CommandSender;
import control.ControlClient;

public class ElapsedTimer {
    private boolean enabled = false;
    private H264Activity activity;
    private TextView textView;
    private boolean stopped = false;


    public ElapsedTimer(H264Activity activity, TextView textView, boolean enable) {
        this.activity = activity;
        this.textView = textView;
        this.enabled = enable;
    }

    public void stop() {
        stopped = true;
        // The monitor is the class, so notifyAll wakes the threads of every ElapsedTimer, though
        // only those whose own stopped flag is set will exit.
        synchronized (ElapsedThread.class) {
            ElapsedThread.class.notifyAll();
        }
    }

    /**
     * If enabled, surround is switched on through CommandSender before counting; stopped is never
     * reset, so a start after stop ends after one tick.
     */
    public void start() {
        if (enabled) {
            CommandSender.setSurround(true);
        }
        ControlClient.executor.submit(new ElapsedThread(textView));
    }

    private class ElapsedThread extends Thread {
        private TextView textView;

        public ElapsedThread(TextView tv) {
            textView = tv;
        }

        @Override
        public void run() {
            int sec = 0;
            while (true) {
                try {
                    synchronized (ElapsedThread.class) {
                        ElapsedThread.class.wait(1000);
                        // The count rises even when woken by stop, so the text gets one final
                        // update before the loop exits.
                        ++sec;
                    }
                    activity.updateTimerText(textView, sec);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (stopped) break;
            }
        }
    }
}
