/*
 * Test harness that starts DroneStandIn, runs the real start-up path under Robolectric and leaves
 * the main screen in main. It then offers helpers to click, follow started intents and wait.
 * Robolectric records started activities and services instead of running them, so connect and
 * follow build each one from its recorded intent. await alternates main-looper time with real
 * sleeps, so the app's network threads can talk to the drone. start() must come before the screen
 * helpers, and stop() ends each test.
 */
package com.tortador.mr100.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.model.DevMountInfo;
import com.tortador.mr100.service.TcpService;
import com.tortador.mr100.util.CacheStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import drone.DroneStandIn;

/**
 * The app from its start against the drone stand-in on 127.0.0.1 (drone.host): the start-up screen, the
 * service it starts and the main screen it opens, connected and holding the drone's camera parameters.
 * Screens are then opened the way the app opens them, by a click and the intent it starts.
 */
class AppRun {
    final DroneStandIn drone = new DroneStandIn();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until connect gets that far, which is why stop() checks it.
     */
    ActivityController<H264Activity> main;

    AppRun start() throws Exception {
        drone.start();
        try {
            return connect();
        } catch (Throwable e) {
            drone.stop(); // frees the ports for the next test
            throw e;
        }
    }

    private AppRun connect() throws Exception {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        CacheStore.setBoolean(app, "setup_type", true);
        // AppManager is a singleton that outlives a test. Clearing the camera info makes the final
        // wait see only data from this run.
        AppManager.getInstance().setCameraInfo(null);
        device(app);
        ActivityController<StartUpActivity> startUp = Robolectric.buildActivity(StartUpActivity.class).setup();
        Intent service = shadowOf(app).getNextStartedService();
        // Only a recorded TcpService start is run, by creating the service from that intent.
        if (service != null && TcpService.class.getName().equals(service.getComponent().getClassName())) {
            Robolectric.buildService(TcpService.class, service).create();
        }
        await(() -> shadowOf(startUp.get()).peekNextStartedActivity() != null);
        // The main screen is built from the intent that StartUpActivity started, so it gets that
        // intent's extras.
        main = Robolectric.buildActivity(H264Activity.class, shadowOf(startUp.get()).getNextStartedActivity()).setup();
        main.get().onWindowFocusChanged(true);
        await(() -> AppManager.getInstance().getCameraInfo() != null
                && AppManager.getInstance().getCameraInfo().getWifiName() != null);
        return this;
    }

    void stop() {
        // lets the app end its timed control-frame flags (1 s pulses), which would otherwise stay set for the next test
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        drone.stop();
        if (main != null) {
            // The activity is paused, stopped and destroyed in lifecycle order, after the drone
            // has stopped.
            main.pause().stop().destroy();
        }
    }

    /**
     * The phone's H.264 decoder and storage (the primary volume, with room for photos and videos), as a device has
     * them, and the phone held in landscape, as the main screen asks (its manifest entry).
     */
    static void device(Application app) {
        RuntimeEnvironment.setQualifiers("+land");
        // Registers a video/avc decoder whose processing step does nothing.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> { }));
        storage(app, Environment.getExternalStorageDirectory());
    }

    /** The phone's primary storage volume at root, mounted and with free space, as the app finds it. */
    static void storage(Application app, File root) {
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume("internal", root, root,
                "Internal", true, false, true, false, false, 0L, UserHandle.of(0), null, null, Environment.MEDIA_MOUNTED));
        // Gives the volume 1 << 20 blocks in all, half of them free and available.
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 19, 1 << 19);
        // DevMountInfo is initialised only after the volume above is registered.
        DevMountInfo.getInstance(app).init(app);
    }

    /** Each SurfaceView below view gets its surface, as a device's window gives it. */
    static void surfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            // Robolectric does not create surfaces itself, so surfaceCreated is called on every
            // callback registered with the view's holder. surfaceChanged is not called.
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Clicks the view and opens the screen the click started. */
    <T extends Activity> ActivityController<T> open(Activity from, int viewId, Class<T> screen) {
        from.findViewById(viewId).performClick();
        return follow(from, screen);
    }

    <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with the component that did open, so a wrong click shows in the message.
        if (!screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("opened " + intent.getComponent());
        }
        // not made visible: the settings screen re-lays its rows before every draw, so its frames never settle
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent).create().start().postCreate(null)
                .resume().postResume();
        opened.get().onWindowFocusChanged(true);
        idle();
        return opened;
    }

    static void click(Activity screen, int viewId) {
        View view = screen.findViewById(viewId);
        view.performClick();
        // Lets work posted by the click run before the caller checks anything.
        idle();
    }

    static void idle() {
        // Advances the paused main looper by 50 ms, running whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    static void await(BooleanSupplier condition) {
        // Each round advances the looper 50 ms, checks the condition, then sleeps 50 ms of real
        // time for background threads. 400 rounds give the 20 s of sleep.
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
