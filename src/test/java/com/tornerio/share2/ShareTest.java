package com.tornerio.share2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.facebook.CallbackManager;
import com.tornerio.accounts.PathHolder;
import com.tornerio.accounts.PictureQueue;
import com.tornerio.core.AppConfig;
import com.tortador.mr100.R;
import com.tortador.mr100.app.H264Activity;
import com.tortador.mr100.app.StartUpActivity;
import com.tortador.mr100.app.TwitterShareActivity;
import com.tortador.mr100.share.ShareState;
import com.tortador.mr100.tcp.WifiHelper;
import com.tortador.mr100.util.CacheStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Sharing after a photo or a video: the main screen queues what was taken, switches to mobile data,
 * the chosen target's own code runs and the result comes back to the main screen, which restores
 * the drone's Wi-Fi. No share server is reachable here.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private Application app;
    private WifiManager wifi;
    private ActivityController<H264Activity> controller;
    private H264Activity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppConfig.init(app);
        StartUpActivity.callbackManager = CallbackManager.Factory.create();
        CacheStore.setWifiSsid(app, "drone");
        CacheStore.setWifiPassword(app, "12345678");
        CacheStore.setShareState(app, 2);
        wifi = WifiHelper.getInstance(app).getWifiManager();
        wifi.setWifiEnabled(true);
        // Mobile data on, so the share goes out once Wi-Fi is off.
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), phone);
        shadowOf(phone).setDataEnabled(true);
        controller = Robolectric.buildActivity(H264Activity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        H264Activity.shareOneSelected = H264Activity.shareTwoSelected = false;
        H264Activity.shareOneActive = H264Activity.shareTwoActive = false;
        H264Activity.isVideoShare = false;
        ShareState.active = false;
        PictureQueue.clear();
        PathHolder.clear();
        controller.pause().stop().destroy();
    }

    private void config(int shareOne, int shareTwo) {
        FileHelper.deleteFile(AppConfig.shareSettingsPath);
        FileHelper.writeText("{\"shareOne\":" + shareOne + ",\"shareTwo\":" + shareTwo + "}", AppConfig.shareSettingsPath);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field f = H264Activity.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    private static Object get(Object owner, String name) throws Exception {
        Field f = H264Activity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A message to the main screen's handler, as the screen's own code sends it. */
    private static void send(int what) throws Exception {
        ((Handler) H264Activity.class.getField("mainHandler").get(null)).sendEmptyMessage(what);
    }

    private String file(String name) throws Exception {
        File f = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return f.getAbsolutePath();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Waits for a share's worker thread, running the main looper meanwhile. */
    private void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A photo saved while target one is selected (the capture callback, msg 18). */
    private String takePhoto() throws Exception {
        String path = file("IMG_1.jpg");
        H264Activity.shareOneSelected = true;
        H264Activity.shareOneActive = true;
        set(main, "capturePath", path);
        send(18);
        idle();
        return path;
    }

    /** A video recorded with target one selected, then stopped (msg 97 while recording). */
    private String recordVideo() throws Exception {
        String path = file("VID_1.mp4");
        H264Activity.shareOneSelected = true;
        H264Activity.shareOneActive = true;
        H264Activity.isVideoShare = true;
        set(main, "recordingVideo", true);
        set(main, "recordPath", path);
        ((View) get(main, "recordRoot")).setVisibility(View.VISIBLE);
        send(97);
        idle();
        return path;
    }

    /** Wi-Fi went off for mobile data: the system's broadcast starts the dispatch. */
    private void wifiOff() {
        assertTrue(ShareState.active);
        assertFalse(wifi.isWifiEnabled());
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        idle();
    }

    private void install(String pkg) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName composer = new ComponentName(pkg, pkg + ".Composer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(composer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(composer, filter);
    }

    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void facebookPhotoLoginIsCancelledAndWifiRestored() throws Exception {
        config(0, 0);
        String path = takePhoto();
        wifiOff();
        // No one is logged in: the login button is clicked, the login ends cancelled.
        assertTrue(wifi.isWifiEnabled());
        // After a login the photos go up through the Graph API, which refuses a missing token.
        PictureQueue.add(path);
        ShareDispatcher.shareContent();
        idle();
        assertFalse(ShareState.active);
        assertEquals(app.getString(R.string.Connect_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void instagramPhotoStartsTheIntentWithTheFile() throws Exception {
        install("com.instagram.android");
        config(1, 4);
        String path = takePhoto();
        wifiOff();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("com.instagram.android", intent.getPackage());
        assertEquals("image/*", intent.getType());
        assertEquals(Uri.fromFile(new File(path)), intent.getParcelableExtra(Intent.EXTRA_STREAM));
        controller.pause().resume();
        idle();
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void youtubeVideoLoadsTheLoginPageAndReportsTheUnreachableServer() throws Exception {
        config(2, 2);
        recordVideo();
        wifiOff();
        await(() -> YouTubeUploader.authUrl != null
                && YouTubeUploader.authUrl.equals(shadowOf(H264Activity.loginWebView).getLastLoadedUrl()));
        // Google answers the login with the token in the redirect; the upload cannot reach it here.
        shadowOf(H264Activity.loginWebView).getWebViewClient()
                .shouldOverrideUrlLoading(H264Activity.loginWebView, "http://localhost:8080/#access_token=T&x=y");
        await(() -> !ShareState.active);
        assertEquals("T", YouTubeUploader.accessToken);
        assertEquals(app.getString(R.string.Connect_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void twitterVideoOpensTheComposerWithTheFile() throws Exception {
        install("com.twitter.android");
        config(3, 3);
        String path = recordVideo();
        wifiOff();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(Uri.parse("file://" + path), intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void twitterPhotoOpensTheShareScreenWithTheSavedPicture() throws Exception {
        config(3, 3);
        String path = takePhoto();
        wifiOff();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TwitterShareActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(path, CacheStore.getPictureSharePath(app));
        // Not logged in, the share button asks Twitter for a sign-in, which cannot be reached.
        TwitterShareActivity twitter = Robolectric.buildActivity(TwitterShareActivity.class, started.intent).setup().get();
        twitter.findViewById(R.id.twitter_share).performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Twitter connection failed"));
        shadowOf(main).receiveResult(started.intent, 0, null);
        idle();
        assertEquals(app.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void googlePlusFromShareTwoStartsTheIntentWithTheFile() throws Exception {
        install("com.google.android.apps.plus");
        config(1, 4);
        String path = takePhoto();
        H264Activity.shareOneActive = false;
        H264Activity.shareTwoActive = true;
        wifiOff();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.android.apps.plus", started.intent.getPackage());
        assertEquals(Uri.parse("file://" + path), started.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        shadowOf(main).receiveResult(started.intent, 0, null);
        idle();
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void noTargetSelectedDoesNothing() throws Exception {
        install("com.instagram.android");
        config(1, 1);
        ShareDispatcher.loadConfig();
        idle();
        assertNull(nextStarted());
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void shareTimingAfterAsksFirstBeforeAndNeverShareAtOnce() throws Exception {
        config(0, 0);
        CacheStore.setShareState(app, 1);
        recordVideo();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("fix_type"));
        assertTrue(wifi.isWifiEnabled());
        for (int mode : new int[]{0, 2}) {
            wifi.setWifiEnabled(true);
            CacheStore.setShareState(app, mode);
            send(97);
            idle();
            assertFalse(wifi.isWifiEnabled());
        }
    }
}
