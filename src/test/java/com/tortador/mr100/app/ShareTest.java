/*
 * Runs each share path end to end. choose() sets the target and timing in Settings, tap() presses
 * a share button on the main screen, photo() or video() makes a file through the drone, and
 * helpers wait for Wi-Fi to go off and come back on. Statics on H264Activity, PictureQueue,
 * PathHolder and ShareState outlive the activity, so start() resets them before AppRun starts, and
 * stop() turns Wi-Fi on before run.stop(). The app works on background threads, so most checks
 * wait through AppRun.await. They read Robolectric shadows for started activities, toasts, logs
 * and the WebView's last URL.
 */
package com.tortador.mr100.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tornerio.accounts.PathHolder;
import com.tornerio.accounts.PictureQueue;
import com.tornerio.dialog.ExitDialog;
import com.tornerio.dialog.SharePreviewDialog;
import com.tornerio.share.NetWorkService;
import com.tornerio.share2.YouTubeUploader;
import com.tortador.mr100.R;
import com.tortador.mr100.model.DevMountInfo;
import com.tortador.mr100.share.ShareState;
import com.tortador.mr100.util.CacheStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * Sharing as a user shares: the target and its timing chosen in Settings, the share button tapped on the main screen,
 * a photo or a video taken with its buttons against the drone stand-in. The main screen turns Wi-Fi off for mobile
 * data, the target's own code runs and Wi-Fi comes back on. No share server is reachable here.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Positions in the share lists, as passed to performItemClick in choose().
     */
    private static final int FACEBOOK = 0, INSTAGRAM = 1, YOUTUBE = 2, TWITTER = 3, GOOGLE_PLUS = 4;
    private AppRun run;
    private H264Activity main;
    private WifiManager wifi;

    @Before
    public void start() throws Exception {
        // a new process: no share selected or queued by an earlier test
        H264Activity.shareOneSelected = H264Activity.shareTwoSelected = false;
        H264Activity.shareOneActive = H264Activity.shareTwoActive = H264Activity.isVideoShare = false;
        PictureQueue.clear();
        PathHolder.clear();
        ShareState.active = false;
        run = new AppRun().start();
        main = run.main.get();
        wifi = (WifiManager) run.app.getSystemService(Context.WIFI_SERVICE);
        // the phone's mobile data is on, and the window gives the preview its surface
        TelephonyManager phone = run.app.getSystemService(TelephonyManager.class);
        // Registers this TelephonyManager for the default data subscription id, so a lookup by
        // that id returns the same shadowed manager whose data setting is turned on next.
        shadowOf(phone).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), phone);
        shadowOf(phone).setDataEnabled(true);
        // AppRun.surfaces gives the SurfaceViews under the decor view their surfaces; this must
        // happen before tap() and frames() wait for camera_layout to be enabled.
        AppRun.surfaces(main.getWindow().getDecorView());
    }

    @After
    public void stop() {
        // a share that failed half-way leaves Wi-Fi off; the connection of the next test's app would wait for it
        wifi.setWifiEnabled(true);
        run.stop();
    }

    @Test
    public void facebookPhotoAsksTheTitleAfterwardsThenTheLoginIsCancelled() throws Exception {
        // Facebook with after_radio_btn: the title is asked after the photo, so the share dialog
        // only appears once photo() has returned.
        choose(false, FACEBOOK, R.id.after_radio_btn);
        tap(R.id.share_one_layout);
        photo();
        AppRun.await(() -> shareDialog() != null);
        // Recreating builds a new activity, so main must be reassigned; the old reference would
        // point at a destroyed screen.
        main = run.main.recreate().get(); // the phone turns while the dialog shows
        AppRun.await(() -> main.getSupportFragmentManager().findFragmentByTag("fix_type") instanceof ExitDialog);
        main.getSupportFragmentManager().findFragmentByTag("fix_type").getView().findViewById(R.id.tv_cancel).performClick(); // the GPS prompt, shown again
        // The share dialog survived the recreation; typing the title and tapping Send starts the
        // Wi-Fi switch checked next.
        send("Over the lake");
        wifiOff();
        droneWifiBack();
        // the app asks Facebook for a web login with publishing rights; the stand-in's login ends cancelled
        assertTrue(ShadowLog.getLogsForTag("LoginButton").get(0).msg.startsWith("login WEB_ONLY [publish_actions"));
        // The cancelled login leaves share one no longer selected.
        assertFalse(H264Activity.shareOneSelected);
    }

    @Test
    public void instagramPhotoStartsTheIntentWithTheSavedFile() throws Exception {
        // install registers Instagram with an ACTION_SEND activity so the intent asserted below
        // can resolve.
        install("com.instagram.android");
        // With never_radio_btn no title dialog is shown, so the intent goes out right after the
        // photo and the Wi-Fi switch.
        choose(false, INSTAGRAM, R.id.never_radio_btn);
        tap(R.id.share_one_layout);
        String path = photo();
        wifiOff();
        Intent intent = started();
        assertEquals("com.instagram.android", intent.getPackage());
        assertEquals("image/*", intent.getType());
        assertEquals(Uri.fromFile(new File(path)), intent.getParcelableExtra(Intent.EXTRA_STREAM));
        run.main.pause().resume(); // back from Instagram
        // In this path, coming back from the target app is what turns Wi-Fi on again.
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void youtubeVideoShowsTheSignInPageThenTheUploadFails() throws Exception {
        choose(false, YOUTUBE, R.id.never_radio_btn);
        tap(R.id.share_one_layout);
        video();
        wifiOff();
        // YouTube needs no installed app; the main screen shows its own sign-in layout, and
        // loginWebView, a static on H264Activity, loads the auth URL.
        AppRun.await(() -> main.findViewById(R.id.youtube_logon_layout).getVisibility() == View.VISIBLE);
        assertTrue(YouTubeUploader.authUrl.startsWith("https://accounts.google.com/o/oauth2/auth?"));
        assertEquals(YouTubeUploader.authUrl, shadowOf(H264Activity.loginWebView).getLastLoadedUrl());
        // Google's answer to a sign-in: the token in the redirect; the upload then finds no server
        shadowOf(H264Activity.loginWebView).getWebViewClient().shouldOverrideUrlLoading(H264Activity.loginWebView,
                "http://localhost:8080/#access_token=T&token_type=Bearer");
        // No server answers, so the upload ends with the Connect_failed toast and Wi-Fi restored.
        AppRun.await(() -> main.getString(R.string.Connect_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void twitterVideoOpensTheComposerWithTheTitleGivenBefore() throws Exception {
        install("com.twitter.android");
        // before_radio_btn: the title dialog shows right after the tap and before the video, and
        // send() checks that Wi-Fi is still on at that point.
        choose(false, TWITTER, R.id.before_radio_btn);
        tap(R.id.share_one_layout);
        send("Over the lake");
        String path = video();
        wifiOff();
        Intent intent = started();
        assertEquals("com.twitter.android", intent.getPackage());
        assertEquals("Over the lake", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file://" + path), intent.getParcelableExtra(Intent.EXTRA_STREAM));
        // back from Twitter: the app waits by the video's size (40 s under 0.01 MB), then takes the share as done
        run.main.pause().resume();
        // Advances the main looper by the 40 s wait named above, so the success toast can post
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        AppRun.await(() -> main.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
        droneWifiBack();
    }

    @Test
    public void twitterPhotoOpensTheAppsShareScreenForTheSavedPhoto() throws Exception {
        choose(false, TWITTER, R.id.never_radio_btn);
        tap(R.id.share_one_layout);
        String path = photo();
        wifiOff();
        // Twitter is not installed in this test, so the main screen starts its own
        // TwitterShareActivity, which finds the photo's path in CacheStore.
        ActivityController<TwitterShareActivity> twitter = run.follow(main, TwitterShareActivity.class);
        assertEquals(path, CacheStore.getPictureSharePath(run.app));
        // not signed in, its share button asks Twitter for a sign-in, which cannot be reached
        AppRun.click(twitter.get(), R.id.twitter_share);
        AppRun.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Twitter connection failed"));
        // The Twitter screen's cancelled result is delivered to main, after which the drone's
        // Wi-Fi comes back.
        shadowOf(main).receiveResult(twitter.getIntent(), Activity.RESULT_CANCELED, null);
        droneWifiBack();
    }

    @Test
    public void googlePlusFromShareTwoStartsTheIntentWithTheSavedFile() throws Exception {
        install("com.google.android.apps.plus");
        // Share list two with timing 0: choose() taps no radio button and leaves the default
        // timing.
        choose(true, GOOGLE_PLUS, 0);
        tap(R.id.share_two_layout);
        String path = photo();
        wifiOff();
        Intent intent = started();
        assertEquals("com.google.android.apps.plus", intent.getPackage());
        assertEquals(Uri.parse("file://" + path), intent.getParcelableExtra(Intent.EXTRA_STREAM));
        // Google+'s RESULT_OK, delivered to main, is what produces the share_success toast.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        AppRun.await(() -> main.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
        droneWifiBack();
    }

    @Test
    public void withoutTheShareButtonAPhotoIsOnlySaved() throws Exception {
        install("com.instagram.android");
        choose(false, INSTAGRAM, R.id.never_radio_btn);
        // No share button is tapped: the photo is taken with Wi-Fi left on and no activity
        // started.
        photo();
        // The camera button is enabled again once the photo is done, the point at which to check
        // that nothing went out.
        AppRun.await(() -> main.findViewById(R.id.camera_layout).isEnabled());
        assertTrue(wifi.isWifiEnabled());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theWifiSignalIsPolledOnceWhileConnectedAndNotAfterTheWatchEnds() {
        // the network watch the main screen started; the system reports changes while the drone's Wi-Fi stays up
        Intent started;
        // Skips other started services until the NetWorkService intent sent by the main screen;
        // each getNextStartedService call consumes one intent.
        do {
            started = shadowOf(run.app).getNextStartedService();
        } while (!NetWorkService.class.getName().equals(started.getComponent().getClassName()));
        // Builds and creates the service from that intent, as the system would; onStartCommand is
        // not run.
        ServiceController<NetWorkService> watch = Robolectric.buildService(NetWorkService.class, started).create();
        // Timer threads are counted before any connectivity change, so the checks below are
        // relative to this value.
        long before = timers();
        shadowOf(run.app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // Three CONNECTIVITY_ACTION broadcasts with Wi-Fi connected; the wait below expects just
        // one more Timer thread, so each broadcast replaces the previous poll instead of adding
        // one.
        for (int i = 0; i < 3; i++) {
            run.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // a replaced poll's Timer thread ends a moment after its cancel
        AppRun.await(() -> timers() == before + 1);
        watch.destroy();
        // Destroying the service cancels the poll, and the count drops back to its starting value.
        AppRun.await(() -> timers() == before);
    }

    /** Live java.util.Timer threads; in the app only the network watch's signal poll runs one. */
    private static long timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** Settings, opened from the main screen: the target in share list one or two, and the timing (a radio). */
    private void choose(boolean two, int target, int timing) {
        // run.open follows the main screen's own intent; main is then paused by hand while
        // Settings is on top.
        ActivityController<SettingActivity> settings = run.open(main, R.id.setting_layout, SettingActivity.class);
        run.main.pause();
        SettingActivity screen = settings.get();
        // List one or list two is opened first, and its ListView then takes the click at the
        // target's position.
        AppRun.click(screen, two ? R.id.select_two_layout : R.id.select_one_layout);
        ((ListView) screen.findViewById(two ? R.id.share_two_listview : R.id.share_one_listview))
                .performItemClick(null, target, 0);
        if (timing != 0) {
            AppRun.click(screen, timing);
        }
        // back_layout leaves Settings, then the controller runs pause, stop and destroy, as on a
        // device, before main resumes.
        AppRun.click(screen, R.id.back_layout);
        settings.pause().stop().destroy();
        run.main.resume();
        // The resumed main screen gets window focus again; the controller's resume does not give
        // it.
        main.onWindowFocusChanged(true);
    }

    /** A tap through the main screen's window, once it shows the camera's video. */
    private void tap(int id) throws InterruptedException {
        frames();
        // Touches one pixel inside the view's top-left corner in window coordinates, so the event
        // goes through the window's dispatch as a finger's would, not through performClick.
        int[] at = new int[2];
        main.findViewById(id).getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up both carry time 0, so the press is a click and not a long press.
            MotionEvent event = MotionEvent.obtain(0, 0, action, at[0] + 1, at[1] + 1, 0);
            main.dispatchTouchEvent(event);
        }
        AppRun.idle();
    }

    /** The camera's video (its first key frame enables the camera buttons), then, without running the screen's
     * once-a-second reset of its frame count, a frame in the current second, as the buttons need. */
    private void frames() throws InterruptedException {
        AppRun.await(() -> main.findViewById(R.id.camera_layout).isEnabled());
        // Polls at most 100 × 20 ms, about 2 s; if no frame arrives it falls through and the
        // following tap comes without a counted frame.
        for (int i = 0; i < 100 && H264Activity.frameCount < 1; i++) {
            Thread.sleep(20);
        }
    }

    /** A photo with the camera button; the JPEG the app saved in its media folder. */
    private String photo() throws InterruptedException {
        tap(R.id.camera_layout);
        AppRun.await(() -> saved(".jpg") != null);
        return saved(".jpg");
    }

    /** A video with the record and stop buttons; the file the app saved in its media folder. */
    private String video() throws InterruptedException {
        frames();
        main.findViewById(R.id.record_layout).performClick();
        // Recording is read from the drone, which confirms the record command reached it; it then
        // runs for 500 ms before stop.
        AppRun.await(run.drone::isRecording);
        Thread.sleep(500);
        main.findViewById(R.id.iv_stop_record).performClick();
        AppRun.await(() -> !run.drone.isRecording());
        return saved(".mp4");
    }

    private String saved(String suffix) {
        DevMountInfo storage = DevMountInfo.getInstance(main);
        // getMemoryAvailable is passed true for .jpg and false otherwise, and getDirFile names the
        // folder under it; listFiles gives null when the folder does not exist.
        File[] files = new File(storage.getMemoryAvailable(suffix.equals(".jpg")), storage.getDirFile())
                .listFiles((dir, name) -> name.endsWith(suffix));
        // Returns the first match, or null when none is there yet, which lets photo() poll on it.
        return files == null || files.length == 0 ? null : files[0].getPath();
    }

    /** The main screen's share dialog, asked before anything goes out: a title typed, Send tapped. */
    private void send(String title) {
        AppRun.await(() -> shareDialog() != null);
        assertTrue(wifi.isWifiEnabled());
        View dialog = shareDialog().getView();
        ((EditText) dialog.findViewById(R.id.share_TEXT_ET)).setText(title);
        dialog.findViewById(R.id.Send_tv_Share).performClick();
        AppRun.idle();
    }

    private Fragment shareDialog() {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("fix_type");
        // Tag fix_type is used by several dialogs, such as the GPS prompt (an ExitDialog) in the
        // Facebook test, so both the type and a created view are checked.
        return f instanceof SharePreviewDialog && f.getView() != null ? f : null;
    }

    /** The screen the main screen started. */
    private Intent started() {
        // Peeks first so the wait does not consume the started intent, then takes it.
        AppRun.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The main screen turns Wi-Fi off for mobile data; the system reports it. */
    private void wifiOff() {
        AppRun.await(() -> !wifi.isWifiEnabled());
        // Sends WIFI_STATE_DISABLED after the app has turned Wi-Fi off, so receivers see the
        // change in the order a device would give.
        wifiState(WifiManager.WIFI_STATE_DISABLED);
    }

    /** Wi-Fi back on (the system reports it) and the drone's network joined again. */
    private void droneWifiBack() {
        AppRun.await(wifi::isWifiEnabled);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        // Configured SSIDs are kept inside double quotes, so the drone's name is quoted before
        // comparing.
        String drone = "\"" + run.drone.getWifiName() + "\"";
        // Waits until the drone's network is among the configured ones again.
        AppRun.await(() -> wifi.getConfiguredNetworks().stream().anyMatch(network -> drone.equals(network.SSID)));
    }

    private void wifiState(int state) {
        run.app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        AppRun.idle();
    }

    /** The target's app on the phone, taking shares. */
    private void install(String pkg) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(run.app.getPackageManager()).installPackage(info);
        // A Composer activity with an ACTION_SEND filter for any data type lets a SEND intent
        // aimed at pkg resolve to it.
        ComponentName composer = new ComponentName(pkg, pkg + ".Composer");
        shadowOf(run.app.getPackageManager()).addActivityIfNotPresent(composer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("*/*");
        shadowOf(run.app.getPackageManager()).addIntentFilterForActivity(composer, filter);
    }
}
