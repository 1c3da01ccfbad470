/*
 * Runs the whole app in one long test. It starts DroneStandIn locally, turns Wi-Fi on and launches
 * StartUpActivity. For the configured seconds it advances the main looper, launches whatever
 * activity or service the app started and prints each screen's text when it changes. Only one
 * activity controller is tracked at a time (current), and drone.stop() runs in finally even if the
 * loop throws.
 */
package com.tortador.mr100.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortador.mr100.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import drone.DroneStandIn;

/**
 * The start (README): the drone stand-in on 127.0.0.1 and the app under Robolectric from its launcher,
 * following the app's own intents (on the guide of a first start it long-presses Next, the guide's skip), for -Drun.seconds (default 30), printing what each screen shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // Long.getLong reads the system property run.seconds, falling back to 30 when it is unset
        // or not a number.
        long seconds = Long.getLong("run.seconds", 30);
        DroneStandIn drone = new DroneStandIn();
        drone.start();
        try {
            android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager)
                    RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
            wifi.setWifiEnabled(true);
            AppRun.device(RuntimeEnvironment.getApplication());
            // The first screen is looked up by name with Class.forName, like every later intent,
            // and built through launch().
            ActivityController<? extends Activity> current = launch(new Intent(RuntimeEnvironment.getApplication(),
                    Class.forName("com.tortador.mr100.app.StartUpActivity")));
            String lastScreen = "";
            long shownAt = System.currentTimeMillis();
            long end = System.currentTimeMillis() + seconds * 1000;
            while (System.currentTimeMillis() < end) {
                // Sleeps in real time so background threads can work, then runs the main looper
                // over the same 100 ms of clock.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Intents started from the application are taken first; the current activity's own
                // queue is read only when that one is empty.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next == null && current != null) {
                    next = shadowOf(current.get()).getNextStartedActivity();
                }
                if (next != null && next.getComponent() != null) {
                    System.out.println("-> " + next.getComponent().getShortClassName());
                    // The previous controller is dropped without pause or destroy; from here only
                    // the new screen is tracked.
                    current = launch(next);
                    shownAt = System.currentTimeMillis();
                }
                View skip = current.get().findViewById(R.id.guide_next);
                if (current.get().getClass().getSimpleName().equals("GuideActivity") && skip != null
                        && System.currentTimeMillis() - shownAt > 3000) {
                    System.out.println("(a long press on the guide's Next skips it, as a user would)");
                    skip.performLongClick();
                    shownAt = Long.MAX_VALUE;
                }
                // Services the app starts are created as Android would (TcpService: the drone's TCP link).
                Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                if (service != null && service.getComponent() != null) {
                    System.out.println("=> " + service.getComponent().getShortClassName());
                    // Any started service class is built, created and given startCommand with
                    // flags 0 and start id 1.
                    Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                            .asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
                }
                String screen = current == null ? "" : describe(current.get().getWindow().getDecorView());
                // Prints only when the description changes, so a screen that stays the same prints
                // once.
                if (!screen.equals(lastScreen)) {
                    System.out.println("[" + current.get().getClass().getSimpleName() + "] " + screen);
                    lastScreen = screen;
                }
            }
        } finally {
            drone.stop();
        }
    }

    private ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        // The host gives the window focus and each SurfaceView its surface, as a device would.
        controller.windowFocusChanged(true);
        AppRun.surfaces(controller.get().getWindow().getDecorView());
        return controller;
    }

    /** The visible texts and the ids of the visible controls, in screen order; a disabled control is marked. */
    private static String describe(View view) {
        // A hidden view hides its whole subtree, so nothing under it is described.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // getId() > 0 leaves out NO_ID (-1), so only views that name() can look up get the
        // disabled mark.
        if (!view.isEnabled() && view.getId() > 0) {
            out.append("(disabled ").append(name(view)).append(") ");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('"').append(((TextView) view).getText()).append("\" ");
        } else if (view.getId() > 0 && !(view instanceof ViewGroup)) {
            out.append('<').append(name(view)).append("> ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(describe(group.getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static String name(View view) {
        try {
            // Ids made at run time have no resource entry, and those show as "view".
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "view";
        }
    }
}
