/*
 * Background loop that, once armed by startCountdown, sends message 118 once a second for three
 * seconds and then the caller's message, idling in 100 ms sleeps between countdowns until running
 * is set false.
 */
package com.tornerio.timer;

import android.os.Handler;

public class DelayedMessageThread extends Thread {
    private boolean running = true;
    private int secondsLeft = 0;
    private Handler handler = null;
    private int messageWhenDone = -1;

    public void setSecondsLeft(int second) {
        secondsLeft = second;
    }

    public void setRunning(boolean run) {
        running = run;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void startCountdown(int message) {
        messageWhenDone = message;
        setSecondsLeft(3);
    }

    @Override
    public void run() {
        // running is checked once per pass, so stopping can take up to a second during a
        // countdown.
        while (running) {
            // With secondsLeft at 3, message 118 goes out at 0, 1 and 2 s and the done message
            // after the third sleep, about 3 s in; a null handler counts down silently.
            if (secondsLeft > 0) {
                if (handler != null) handler.sendEmptyMessage(118);
                secondsLeft--;
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (secondsLeft == 0 && handler != null) {
                    handler.sendEmptyMessage(messageWhenDone);
                }
            } else {
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
