/*
 * Runs the main flight screen for a camera aircraft: it shows the live H.264 stream, sends camera
 * commands, reads flight status, and turns the sticks, trim arrows and take-off button into
 * control frames. On first focus, InitDialogThread connects TcpControl and asks for the camera's
 * system parameters. That reply stores CameraInfo and sends the date and time, and the reply to
 * that starts the preview, after which Live555Handler passes frames through onFrame to
 * VideoDecoder and the MediaCodec drawing on the SurfaceView. Flight status comes in through
 * responseListener and command replies through onMessage, and results from worker threads, timers
 * and listeners are posted as numbered messages to MainHandler, which updates the views. Static
 * fields hold state shared with touch listeners, share helpers and other screens, and the sharing
 * flow moves the phone from the camera's Wi-Fi to mobile data and back.
 */
package com.tortador.mr100.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;
import com.tortador.mr100.jni.Live555Handler;
import com.tortador.mr100.jni.PreviewListener;
import com.tortador.mr100.model.CameraInfo;
import com.tortador.mr100.model.ResponseInfo;
import com.tortador.mr100.config.AvcFormat;
import com.tortador.mr100.config.CommandCodes;
import com.tortador.mr100.service.WifiConnector;
import com.tortador.mr100.service.WifiStateMonitor;
import com.tortador.mr100.share.ShareState;
import com.tortador.mr100.tcp.MessageListener;
import com.tortador.mr100.tcp.StatusListener;
import com.tortador.mr100.tcp.TcpControl;
import com.tortador.mr100.tcp.WifiHelper;
import com.tortador.mr100.upload.UploadEvents;
import com.tortador.mr100.util.AnimationProvider;
import com.tortador.mr100.util.CacheStore;
import com.tortador.mr100.util.CommandBuilder;
import com.tortador.mr100.util.Logger;
import com.tortador.mr100.util.MediaFileUtil;
import com.tortador.mr100.util.VersionCompare;
import com.tortador.mr100.util.WakeLockUtil;
import com.tortador.mr100.view.DelayBgView;
import com.tortador.mr100.view.JoystickControlView;
import com.tortador.mr100.view.JoystickUpDownView;
import com.tortador.mr100.view.LoadingDialog;
import com.tortador.mr100.view.TouchControlView;
import com.tortador.mr100.wxapi.WXEntryActivity;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.plus.PlusShare;
import com.tornerio.battery.BatteryController;
import com.tornerio.core.AppConfig;
import com.tornerio.core.CountdownController;
import com.tornerio.core.ElapsedTimer;
import com.tornerio.dialog.ActivityHelper;
import com.tornerio.dialog.ExitDialog;
import com.tornerio.dialog.NotificationDialog;
import com.tornerio.dialog.SharePreviewDialog;
import com.tornerio.dialog.ShareProgressDialog;
import com.tornerio.dialog.TextDialog;
import com.tornerio.accounts.PathHolder;
import com.tornerio.accounts.PictureQueue;
import com.tornerio.share.NetWorkService;
import com.tornerio.share.NetworkState;
import com.tornerio.timer.DelayedMessageThread;
import com.tornerio.touch.ControlStickListener;
import com.tornerio.touch.ControlStickTouchListener;
import com.tornerio.touch.TakeOffTouchListener;
import com.tornerio.touch.UpDownListener;
import com.tornerio.touch.UpDownTouchListener;
import com.tornerio.share2.FileHelper;
import com.tornerio.share2.LayoutUtils;
import com.tornerio.share2.NetworkUtils;
import com.tornerio.share2.ShareDispatcher;
import com.tornerio.share2.YouTubeUploader;
import com.tornerio.views.BatteryView;

import control.CRC16;
import control.CommandSender;
import control.ControlClient;
import control.StreamSendThread;
import control.LocationHelper;
import control.LocationService;
import control.VersionChecker;
import control.VideoDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many fields are static so that touch listeners, share helpers and the static methods below can
 * reach them without a reference to the activity. The static methods read views through fields
 * that are first assigned in onCreate, so they assume onCreate has already run.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class H264Activity extends FragmentActivity implements View.OnClickListener, MessageListener,
        StatusListener, PreviewListener, VersionChecker.ResultCallback {
    /**
     * Clicked by message 66, which facebookLogin posts, so other classes can start the login
     * without holding a view.
     */
    public static LoginButton loginButton;
    /**
     * onStatusChanged compares its type argument with this value. When they match, it shows
     * youtubeLogonLayout and leaves the share state alone.
     */
    public static final int showWebViewStatus = 1;
    /**
     * Set in onCreate and read by the static helpers, which need it for a Context, for resources
     * and for the fragment manager. It stays null until the screen has been created, and
     * isSendingEnabled reports that.
     */
    public static H264Activity instance;
    /**
     * The three calibration flags are copied from every flight status that responseListener
     * receives: inertial, magnetometer XY and magnetometer Z.
     */
    public static boolean accCalibrationDone;
    public static boolean xyCalibrationDone;
    public static boolean zCalibrationDone;
    public static Context appContext;
    /**
     * The camera command channel. InitDialogThread connects it, and every sendCommand variant
     * writes to it from its own thread.
     */
    private static TcpControl tcpControl;
    private static LinearLayout shareOneLayout;
    private static WifiHelper wifiHelper;
    /**
     * Non-null exactly between a successful startPreview and stopPreview, which is what
     * isPreviewing tests. stopRecording also needs it before it sends the stop command.
     */
    private static MediaCodec decoder;
    private static ImageView shareOneIcon;
    private static ImageView shareTwoIcon;
    public static FrameLayout delayCaptureLayout;
    private static WifiConnector wifiConnector;
    private static WifiStateMonitor wifiStateMonitor;
    /**
     * The path of the last finished picture burst or recording. The Google+ and Twitter share
     * paths and scheduleShareDelay work from it.
     */
    private static String lastMediaPath;
    private static WifiIconHandler wifiIconHandler;
    private static ShareProgressDialog shareProgressDialog;
    /**
     * onPause dismisses this connector's dialog together with wifiConnector's, when it is set.
     */
    private static WifiConnector secondaryWifiConnector;
    public static FrameLayout rootLayout;
    public static WebView loginWebView;
    public static RelativeLayout youtubeLogonLayout;
    /**
     * Created in onCreate before the worker threads start, because those threads and every
     * listener post to it without a null check.
     */
    public static MainHandler mainHandler;
    /**
     * Set by surfaceCreated. Until then, startPreview reposts message 4 every 500 ms instead of
     * configuring the codec against a surface that does not exist yet.
     */
    public static boolean surfaceReady = false;
    /**
     * True from onResume until onPause, and also cleared when the calibration screen is opened.
     * Status-driven dialogs, sounds and the decode watchdog check it so that nothing pops up over
     * another screen.
     */
    private static boolean resumed = true;
    /**
     * Roll, yaw and pitch are written by the stick listeners (pitch also through setPitch) and
     * read when CommandSender builds a control frame.
     */
    public static int rollValue = 0;
    /**
     * The throttle starts at 128, the middle of the up/down stick's 0..255 range. Roll, yaw and pitch
     * are centred at 0 in the stick's -127..127 range.
     */
    public static int throttleValue = 128;
    public static int yawValue = 0;
    public static int pitchValue = 0;
    /**
     * The aileron and lifting trims, sent in the control frame's mode and
     * option bytes. Trim values are clamped to ±maxTrim (64) and reset to 32 on take-off.
     */
    public static int aileronTrim = 32;
    public static int liftingTrim = 32;
    /**
     * Set while the delay/burst panel is open (message 70) and cleared when it closes or a capture
     * starts. While it is set, the record button does nothing.
     */
    public static boolean captureLocked = false;
    public static int frameRate = 30;
    /**
     * The phone's compass heading in whole degrees from 0 to 359, as computed by updateHeading.
     */
    public static short heading = 0;
    /**
     * True while the controls are locked. Message 57 sets it and message 58 clears it. Trims,
     * emergency stop, take-off and follow-me are ignored while it is set.
     */
    public static boolean locked = true;
    /**
     * Take-off and follow-me check this before going on. Cancelling the enable-GPS prompt sets it
     * to false.
     */
    public static boolean phoneGpsEnabled = false;
    public static boolean sensorsAvailable = false;
    public static int retryCount = 0;
    public static int failCount = 0;
    private static boolean recordPending = false;
    private static boolean sharePending = false;
    public static int shareCount = 0;
    /**
     * shareOneSelected and shareTwoSelected follow the two share toggles, and the buttons exclude
     * each other. The Active flags mark which target showShareDialog reads its setting for, and
     * they stay set while pictures or a video path are still queued.
     */
    public static boolean shareOneSelected = false;
    public static boolean shareTwoSelected = false;
    public static boolean shareOneActive = false;
    public static boolean shareTwoActive = false;
    /**
     * When this is set on resume, the share buttons are reset and Wi-Fi is turned back on, and the
     * rest of onResume is skipped.
     */
    public static boolean instagramLaunched = false;
    public static boolean shareDone = false;
    public static int shareIndex = 0;
    public static int shareTotal = 0;
    /**
     * Set when the status reports a take-off while unlocked. Cleared on landing, on disarm and
     * when a hardware failure is reported during flight. Several warnings and the link-loss alarm
     * only fire while it is true.
     */
    public static boolean flying = false;
    public static boolean statusReceived = false;
    /**
     * The percentage from mapBatteryLevel. It stays -1 until the first flight status arrives.
     */
    private static int batteryPercent = -1;
    private static int batteryWarnCount = 0;
    /**
     * Taken from CameraInfo.getCharge in message 112. The code treats 1 as charging and 0 as not
     * charging. It is -1 until camera parameters arrive, and at 1 take-off is refused.
     */
    private static int chargeState = -1;
    public static float lastLat = -1.0F;
    public static float lastLon = -1.0F;
    /**
     * While true, the auto-hide message 71 leaves the control layouts on screen.
     */
    public static boolean keepLayoutVisible = false;
    /**
     * Set when a share moves the phone onto mobile data. While it is set, the reconnect check in
     * checkPendingWifi will not rejoin the camera's network.
     */
    public static boolean waitingNetwork = false;
    public static boolean isVideoShare = false;
    public static boolean layoutVisible = false;
    public static boolean shareReset = false;
    /**
     * The satellite count from the last status. Message 86 turns it into the satellite icon state
     * and the tick shows it in the data overlay.
     */
    public static int satelliteCount = 0;
    public static boolean gpsFine = false;
    /**
     * These three limits start with the defaults shown and are replaced in onCreate by the preset
     * for the saved area. responseListener compares lowAltitude and safeAltitude with altitude,
     * and maxDistance with distance.
     */
    public static int lowAltitude = 20;
    public static int safeAltitude = 30;
    public static int maxDistance = 120;
    public static boolean distanceWarned = false;
    public static int calibrationProgress = 0;
    /**
     * The request code for the Google+ share started from message 89. onActivityResult uses it to
     * spot that share's return and schedule the success message.
     */
    public static int shareRequestCode = 1;
    private static boolean networkDialogShown = false;
    /**
     * Set after the tweet composer opens. The next onResume turns it into a size-based success
     * delay through scheduleShareDelay.
     */
    private static boolean twitterPending = false;
    /**
     * Set when the mobile data settings screen is opened. The next onResume either goes on with
     * the share, if mobile data is now on, or gives up and turns Wi-Fi back on.
     */
    public static boolean mobileDataPending = false;
    /**
     * Frames and bytes received since the last tick. Message 128 shows them and resets both once a
     * second, so the capture gates that need frameCount >= 1 only pass while frames are still
     * coming in. totalBytes is never reset.
     */
    public static int frameCount = 0;
    public static long bytesReceived = 0L;
    public static long totalBytes = 0L;
    /**
     * Set by any parsed camera reply and cleared when message 25 reports that the TCP receive
     * failed. isConnected returns it.
     */
    private static boolean responseReceived = false;
    /**
     * 0 after creation and on resume, 1 with window focus, 2 without focus, 3 after onPause.
     * InitDialogThread only sends its request at 1. Message 25 ignores a link failure at 3, and
     * message 55 only acts at 3.
     */
    public static int activityState;
    NotificationManager notificationManager;
    PendingIntent updateIntent;
    private SurfaceView surfaceView;
    private LinearLayout galleryLayout;
    private LinearLayout lightingLayout;
    private LinearLayout cameraLayout;
    private LinearLayout recordLayout;
    private LinearLayout surroundLayout;
    private LinearLayout emergencyLayout;
    private LinearLayout shareTwoLayout;
    private LinearLayout settingLayout;
    private LinearLayout controlViewLayout;
    private RelativeLayout lockLayout;
    private RelativeLayout bottomLayout;
    private ImageView lightImg;
    private RelativeLayout lockImgLayout;
    private ImageView landingImg;
    private ImageView sdcardImg;
    private ImageView lockImg;
    /**
     * The value from getAltitude. The tick shows it under the quality label, and the take-off
     * check compares it with lowAltitude before showing the weak-GPS-signal message.
     */
    public int altitude;
    /**
     * The value from getDistance. The tick shows it under the mag label, and message 87 shows the
     * magnetic-quality message when it goes above maxDistance.
     */
    public int distance;
    public int screenWidth;
    public int screenHeight;
    private LinearLayout captureLayout;
    private FrameLayout numberLayout;
    private LinearLayout secondsLayout;
    private int widthSpec;
    private int heightSpec;
    private ImageView findMeImg;
    private ImageView followMeImg;
    private DelayBgView delayBgView;
    private LinearLayout capturesLayout;
    private ImageView wifiIconImg;
    private RelativeLayout holdLayout;
    private RelativeLayout topLayout;
    private LinearLayout lockLinear;
    private LinearLayout sdcardLayout;
    private LinearLayout recordRoot;
    private LinearLayout leftRootLayout;
    private LinearLayout logoLayout;
    private LinearLayout centerLayout;
    private AppManager appManager;
    private ImageView slideIcon;
    /**
     * Frames VideoDecoder finished in the last second, written by message 128. The decode
     * watchdog, message 136, only restarts the preview while it is 0.
     */
    private int decodedFps;
    private TakeOffTouchListener takeOffListener;
    private ImageView zeroTopImg;
    private ImageView zeroBottomImg;
    private ImageView zeroLeftImg;
    private ImageView zeroRightImg;
    private TextView sdcardText;
    private BatteryView batteryView;
    private TextView batteryText;
    private JoystickUpDownView joystickUpDown;
    private JoystickControlView joystickControl;
    private TouchControlView touchControl;
    private ImageView emergencyImg;
    private ImageView redCircle;
    private TextView recordTime;
    private ImageView stopRecordImg;
    private TextView threeSecondText;
    private TextView tenSecondText;
    private TextView countdownText;
    private TextView threePicText;
    private TextView fivePicText;
    private TextView tenPicText;
    private TextView fifteenPicText;
    private ImageView delayImg;
    private ImageView captureImg;
    private FrameLayout delayTvLayout;
    private LinearLayout captureTvLayout;
    private LinearLayout delayLayout;
    public TextView starCountText;
    private Intent mediaScanIntent;
    private LocationService locationService;
    private LinearLayout thumbnailLayout;
    private LinearLayout batteryLayout;
    private ImageView thumbnailImg;
    private ElapsedTimer surroundTimer;
    private ElapsedTimer recordTimer;
    /**
     * Only one picture is taken at a time: every place that starts a CaptureThread first checks or
     * sets takingPicture, and message 17 clears this reference when the shot's result arrives.
     */
    private CaptureThread captureThread;
    private String capturePath;
    private CountdownController countdownController;
    private BatteryController batteryController;
    private ImageView cameraImg;
    private ImageView recordImg;
    private ImageView surroundImg;
    private ImageView starImg;
    private TextView latText;
    private TextView fpsText;
    private ExitDialog calibrationDialog;
    private DelayedMessageThread delayedThread;
    private TextDialog textDialog;
    private Runnable checkRunnable;
    private String savedSsid;
    private int lowBatSoundId;
    private VideoDecoder videoDecoder;
    /**
     * Start and end times of the previous takePictrue call. CaptureThread uses them to space burst
     * shots, and they are zeroed when a run ends.
     */
    private long captureStartTime;
    private long captureEndTime;
    private NotificationDialog notificationDialog;
    private Vibrator vibrator;
    private LinearLayout flyDataLayout;
    private TextView satelliteText;
    private TextView qualityText;
    private TextView magText;
    private String appPackageName;
    private View blackView;
    public ImageView stopYoutubeImg;
    protected FrameLayout mainLayout;
    public LoadingDialog loadingDialog;
    public InitDialogThread initDialogThread;
    private int shareSetting = 0;
    public boolean touchEnabled = true;
    public boolean joystickEnabled = true;
    public boolean stickReleased = true;
    public boolean upDownReleased = true;
    public static boolean hasUnlocked = false;
    public static boolean takeOffBlocked = false;
    public static boolean deviceGpsEnabled = false;
    public static boolean gpsModeLocked = false;
    public static boolean calibrationRequired = false;
    private int maxTrim = 64;
    private int takeOffMode = -1;
    /**
     * Recording and surround recording exclude each other, because each start checks that the
     * other flag is off. Both also refuse while a burst is still running.
     */
    private boolean recordingVideo = false;
    private boolean recordingSurround = false;
    /**
     * Shots left in the current burst. Message 18 counts it down after each saved picture, and any
     * value above 0 blocks both kinds of recording.
     */
    private int captureRemaining = 0;
    private int maxProgress = 100;
    public boolean readyToTakeOff = true;
    private boolean takingPicture = false;
    private boolean followMe = false;
    private boolean followMeUsed = false;
    private String recordPath = null;
    /**
     * These two arrays are replaced by the arrays of the latest sensor events, and updateHeading
     * reads both of them.
     */
    private float[] accelValues = new float[3];
    private float[] magValues = new float[3];
    /**
     * Set up in onCreate to fade from opaque to clear in 700 ms and back without end, so one full
     * blink takes 1.4 s. setFlicker attaches it to the SD card icon when little space is left.
     */
    private Animation blinkAnimation = new AlphaAnimation(1.0F, 0.0F);
    private boolean delayStarted = false;
    private boolean captureStarted = false;
    private boolean recordStarted = false;
    /**
     * Size and position of the delay/burst panel, measured when message 70 opens it. The panel's
     * tabs and its collapse to half height reuse these values.
     */
    private int delayWidth = 0;
    private int delayHeight = 0;
    private int delayX = 0;
    private int delayY = 0;
    private NetworkState networkState = null;
    /**
     * The raw getBatVal reading. Only the debug overlay shows it.
     */
    private int batteryVoltage = -1;
    private String locationTag = "locationTag";
    private boolean sensorWarned = false;
    private boolean rote360Active = false;
    private boolean comeOnHandled = false;
    private boolean lowBatWarned = false;
    private boolean tempWarned = false;
    private boolean lowBatAlerted = false;
    private boolean currentOverWarned = false;
    private boolean landWarned = false;
    public boolean initDialogShown = false;
    public boolean baroAbnormal = false;
    public boolean insAbnormal = false;
    public boolean magAbnormal = false;
    public boolean gpsAbnormal = false;
    public boolean baroInitFail = false;
    public boolean insInitFail = false;
    public boolean magInitFail = false;
    public boolean gpsInitFail = false;
    /**
     * The highest altitude value seen while armed (armedState 2) and outdoors, capped at 50. It is
     * reset to 0 on disarm, and the two drop warnings in message 87 measure falls from it.
     */
    private int maxAltitude = 0;
    /**
     * Both step fields record which drop warning has fired since the value was last near the peak:
     * 0 means none, 1 means the 10-unit warning, 2 means the 20-unit warning.
     */
    private int altitudeStep1 = 0;
    private int altitudeStep2 = 0;
    /**
     * lowAltWarned1 makes the below-lowAltitude alarm fire once per flight. lowAltWarned2 makes
     * the below-safeAltitude alarm fire once, and it re-arms after the value climbs more than 5
     * above safeAltitude.
     */
    private boolean lowAltWarned1 = false;
    private boolean lowAltWarned2 = false;
    private long lastTouch = 0L;
    /**
     * Set by emergencyStop. When the status later reports that the aircraft has landed and
     * armedState is 0, the controls are locked and this flag is cleared.
     */
    private boolean emergencyLanding = false;
    /**
     * Set by a landing tap while flying or by the first come-on status, and handled the same way
     * as emergencyLanding once the aircraft is down and disarmed.
     */
    public boolean landingRequested = false;
    private boolean lowBattery = false;
    private boolean currentOver = false;
    /**
     * The arming state from the last status. The code acts on 2, which unlocks the controls and
     * enables the peak-altitude tracking and warnings, and on a change to 0, which resets the
     * per-flight state.
     */
    private int armedState = 0;
    /**
     * Created once in onCreate. soundIds maps keys 1 to 6 to the loaded clips, and playSound looks
     * the keys up in it.
     */
    private SoundPool soundPool = null;
    private HashMap<Integer, Integer> soundIds = null;
    /**
     * The patterns alternate off and on times in milliseconds, starting with an off time. For
     * example, vibrateDouble waits 0 ms, buzzes 200 ms, pauses 200 ms and buzzes 200 ms again.
     * They are passed to Vibrator.vibrate with repeat -1, so each plays once.
     */
    private long[] vibrateShort = {0L, 300L};
    private long[] vibrateDouble = {0L, 200L, 200L, 200L};
    private long[] vibrateTriple = {0L, 200L, 200L, 200L, 200L, 200L};
    private long[] vibrateAlert = {0L, 100L, 200L, 100L};
    private boolean firstResume = true;
    /**
     * The firmware version shipped in assets as "<version>.zip". Message 21 compares it with the
     * camera's version, copyUpdatePackage looks for the file with that name, and message 106 sends
     * the version once the upload has finished.
     */
    private String firmwareVersion = "0.7.15";
    /**
     * Keeps the firmware update dialog to at most one showing for the life of this activity.
     */
    private boolean firmwareChecked = false;
    /**
     * Loaded from CacheStore in onCreate. While the controls are locked, updateHeading sends it in
     * the heading field with flag 1.
     */
    public int declination = 360;
    /**
     * A non-zero saved declination sets declinationChanged. Message 2 turns that into
     * connectedDeclinationChanged once a stream plays, and message 117 clears it one second after
     * the first send while locked.
     */
    public boolean declinationChanged = false;
    public boolean connectedDeclinationChanged = false;
    private boolean updateShown = false;
    private boolean connectionLost = false;
    private boolean scanResult = false;
    private boolean recordShown = false;
    /**
     * Set while the satellite count is in the weak band. The blink thread flashes the satellite
     * icon while it is true.
     */
    private boolean gpsWeak = false;
    private boolean satelliteBlinkRunning = true;
    private NotificationDialog gpsDialog = null;
    private boolean gpsDialogShown = false;
    private boolean lockPressed = false;
    private boolean sdcardPressed = false;
    /**
     * The store page intent built in onResult. Both the update dialog and the notification open
     * it.
     */
    private Intent viewIntent = new Intent("android.intent.action.VIEW");
    /**
     * Runs once for each flight status report. It copies the values into fields, then posts
     * message 85 for newly failed sensors, message 87 when any warning could fire, and message 86
     * for the display and flight state.
     */
    ControlClient.ResponseListener responseListener = new ControlClient.ResponseListener() {
        @Override
        public void onResponse(ResponseInfo info) {
            // getBatVal is divided by 100 to get volts before it is mapped. For example, 780 gives
            // 7.8 V, which mapBatteryLevel turns into 80%.
            batteryVoltage = info.getBatVal();
            batteryPercent = mapBatteryLevel(info.getBatVal() / 100.0F);
            // Message 26 works as a 3-second watchdog. Each status pushes it back, so it only
            // fires after the reports stop, and its handler falls through to the link-loss alarm
            // after the switch.
            if (mainHandler.hasMessages(26)) {
                mainHandler.removeMessages(26);
            }
            mainHandler.sendEmptyMessageDelayed(26, 3000L);
            altitude = info.getAltitude();
            distance = info.getDistance();
            accCalibrationDone = info.isInsCalib();
            xyCalibrationDone = info.isMagXYCalib();
            zCalibrationDone = info.isMagZCalib();
            satelliteCount = info.getGpsNum();
            lowBattery = info.isLowBat();
            gpsFine = info.isGpsFine();
            calibrationProgress = info.getCalibProgress();
            currentOver = info.isCurrOver();
            baroInitFail = !info.isBaroInitOk();
            insInitFail = !info.isInsInitOk();
            magInitFail = !info.isMagInitOk();
            gpsInitFail = !info.isGpsInitOk();
            // Only raises the peak, and only while armed outdoors. For example, a value of 62 is
            // stored as 50.
            if (altitude > maxAltitude && !appManager.isIndoorPattern() && armedState == 2) {
                maxAltitude = altitude;
                if (maxAltitude > 50) {
                    maxAltitude = 50;
                }
            }
            // These two checks undo the drop-warning steps near the peak. With a peak of 40, a
            // value of 35 sets both steps to 1 (it is within 10 of the peak), a value of 40 sets
            // them back to 0, and a value of 30 leaves them as they were.
            if (altitude > maxAltitude - 10) {
                altitudeStep1 = 1;
                altitudeStep2 = 1;
            }
            if (altitude >= maxAltitude) {
                altitudeStep1 = 0;
                altitudeStep2 = 0;
            }
            // With safeAltitude 30, a value of 36 re-arms the low warning, but 35 does not.
            if (altitude - safeAltitude > 5) {
                lowAltWarned2 = false;
            }
            if (resumed) {
                // The && operators bind tighter than the || ones. Message 85 is posted when any
                // sensor reports a failed start that is not yet marked abnormal.
                if (!baroAbnormal && !info.isBaroInitOk() || !insAbnormal && !info.isInsInitOk()
                        || !magAbnormal && !info.isMagInitOk() || !gpsAbnormal && !info.isGpsInitOk()) {
                    Logger.info("H264Activity",
                            "InitOk:" + info.isBaroInitOk() + " " + info.isInsInitOk() + " " + info.isMagInitOk() + " "
                            + info.isGpsInitOk());
                    mainHandler.sendMessage(mainHandler.obtainMessage(85, info));
                    initDialogShown = true;
                }
                // Only the first come-on report per flight sets landingRequested. comeOnHandled is
                // reset on landing and on disarm.
                if (info.isComeOn() && !comeOnHandled) {
                    landingRequested = true;
                    comeOnHandled = true;
                }
                // This coarse filter avoids posting message 87 for most reports. Message 87 then
                // checks each condition again together with its once-per-flight flag and
                // armedState before it alerts.
                if (info.isAutoLand() || info.isComeOn() || info.isTempOver() || info.isLowBat() || info.isCurrOver()
                        || !appManager.isIndoorPattern() && altitude < safeAltitude && !lowAltWarned2
                        || !appManager.isIndoorPattern() && altitude < lowAltitude && !lowAltWarned1
                        || distance > maxDistance && !distanceWarned || !appManager.isIndoorPattern()
                        && maxAltitude - altitude >= 10 && altitude > lowAltitude
                        && altitudeStep1 == 0 && altitudeStep2 == 0 || !appManager.isIndoorPattern()
                        && maxAltitude - altitude >= 20 && altitude > lowAltitude
                        && altitudeStep1 == 1 && altitudeStep2 == 1) {
                    mainHandler.sendMessage(mainHandler.obtainMessage(87, info));
                }
                mainHandler.sendMessage(mainHandler.obtainMessage(86, info));
            }
        }
    };
    private View.OnTouchListener hideTouchListener = new View.OnTouchListener() {
        // A press on any of these buttons cancels the pending auto-hide while previewing.
        // Returning false lets the click through, and onClick schedules the next hide.
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    Logger.warn("H264Activity",
                            "setLayoutAnimStart hideTouchListener mainLayout:ACTION_DOWN");
                    if (isPreviewing()) {
                        mainHandler.removeMessages(71);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    Logger.warn("H264Activity",
                            "setLayoutAnimStart hideTouchListener  top_layout ACTION_UP");
                    break;
                default:
                    break;
            }
            return false;
        }
    };
    private View.OnTouchListener emergencyTouchListener = new View.OnTouchListener() {
        // Holding the emergency button for 1 s while unlocked posts message 116, which sends flag
        // 1. Releasing it earlier cancels that, and the tap itself reaches onClick and
        // emergencyStop.
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    Logger.debug("H264Activity", "emergencyTouchListener mainLayout:ACTION_DOWN");
                    if (isPreviewing()) {
                        mainHandler.removeMessages(71);
                        mainHandler.sendEmptyMessageDelayed(71, 5000L);
                        if (!locked) {
                            mainHandler.sendEmptyMessageDelayed(116, 1000L);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    Logger.debug("H264Activity", "emergencyTouchListener  top_layout ACTION_UP");
                    if (mainHandler.hasMessages(116)) {
                        mainHandler.removeMessages(116);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };
    // Posts a status refresh (message 128) once a second, until onDestroy interrupts it.
    Thread tickThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // An interrupt arriving while sleep is running ends the loop. The only interrupt in
            // this file comes from onDestroy.
            while (true) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    return;
                }
                mainHandler.sendEmptyMessage(128);
            }
        }
    });
    // Makes the satellite icon blink while the GPS signal is weak.
    private Thread satelliteBlinkThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // The loop runs until onDestroy clears satelliteBlinkRunning. It checks about once a
            // second.
            while (satelliteBlinkRunning) {
                Message message = mainHandler.obtainMessage();
                message.what = 132;
                if (gpsWeak) {
                    // While the signal is weak, each pass flips the icon: visible becomes hidden
                    // (arg1 0) and hidden becomes visible (arg1 1), so one blink takes two
                    // seconds. When the signal is not weak, the icon is only made visible again if
                    // it was hidden.
                    message.arg1 = starImg.getVisibility() == View.VISIBLE ? 0 : 1;
                    mainHandler.sendMessage(message);
                } else if (starImg.getVisibility() != View.VISIBLE) {
                    message.arg1 = 1;
                    mainHandler.sendMessage(message);
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    });

    static {
        // The static block runs once per process, before any instance exists, so the native
        // methods of Live555Handler and CRC16 can be called from onCreate onwards.
        System.loadLibrary("avutil-54");
        System.loadLibrary("swscale-3");
        System.loadLibrary("swresample-1");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("avfilter-5");
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("live555");
        System.loadLibrary("main");
        System.loadLibrary("crc16");
        activityState = 0;
    }

    /**
     * The order matters here. mainHandler is created before bindViews and setListeners, because
     * their listeners post to it. Saved settings are applied before ControlClient starts sending
     * status. The tick, blink and delay threads start last, because they post to mainHandler and
     * read starImg.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.trace("H264Activity", "onCreate():");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        appContext = getApplicationContext();
        latText = (TextView) findViewById(R.id.lat_test);
        fpsText = (TextView) findViewById(R.id.show_fps);
        wifiHelper = WifiHelper.getInstance(this);
        mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        appManager = AppManager.getInstance();
        appManager.setActivity(this);
        appManager.setFullScreen(CacheStore.getFullScreen(this) == 1);
        appManager.setIndoorPattern(false);
        appManager.setDataDisplay(true);
        appManager.setDelayTakingPictures(CacheStore.getDelay(this) == 1);
        appManager.setDataDisplay(CacheStore.getShowData(this));
        tcpControl = TcpControl.getInstance(this);
        mainHandler = new MainHandler();
        bindViews();
        setListeners();
        // For example, area 1 uses low 10, safe 40 and distance 100. Any value other than 1, 2 or
        // 3 keeps the field defaults of 20, 30 and 120.
        switch (CacheStore.getArea(this)) {
            case 1:
                lowAltitude = 10;
                safeAltitude = 40;
                maxDistance = 100;
                break;
            case 2:
                lowAltitude = 10;
                safeAltitude = 30;
                maxDistance = 120;
                break;
            case 3:
                lowAltitude = 10;
                safeAltitude = 30;
                maxDistance = 120;
                break;
            default:
                break;
        }
        locationService = LocationService.getInstance();
        declination = CacheStore.getDeclination(this);
        LocationHelper.getInstance().start(this, null);
        Logger.debug("H264Activity", "declination=" + declination);
        // A saved non-zero declination is marked here so that message 2 can hand it on to
        // updateHeading once a stream is playing.
        if (declination != 0) {
            declinationChanged = true;
        }
        initSensors();
        aileronTrim = CacheStore.getAileron(this);
        liftingTrim = CacheStore.getLifting(this);
        blinkAnimation.setDuration(700L);
        blinkAnimation.setInterpolator(new LinearInterpolator());
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        ControlClient.start(this, responseListener);
        CommandSender.init();
        wifiIconHandler = new WifiIconHandler();
        startService(new Intent(this, NetWorkService.class));
        delayedThread = new DelayedMessageThread();
        delayedThread.setHandler(mainHandler);
        delayedThread.start();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (soundPool == null) {
            // Up to 4 clips can play at once on the music stream. Each clip is loaded under the
            // key that playSound callers pass, so playSound(6, 0) plays gps_signal_weak once.
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
            soundIds = new HashMap<>();
            soundIds.put(1, soundPool.load(instance, R.raw.camera1, 1));
            soundIds.put(2, soundPool.load(instance, R.raw.battery, 1));
            soundIds.put(3, soundPool.load(instance, R.raw.temperature, 1));
            soundIds.put(4, soundPool.load(instance, R.raw.caution_weak, 1));
            soundIds.put(5, soundPool.load(instance, R.raw.lowpower, 1));
            soundIds.put(6, soundPool.load(instance, R.raw.gps_signal_weak, 1));
        }
        // This only prepares checkRunnable. The reconnect check itself runs when message 126 posts
        // it after the camera link drops.
        checkPendingWifi();
        tickThread.start();
        satelliteBlinkThread.start();
        checkForUpdate();
    }

    /**
     * The check is asynchronous. VersionChecker gets the installed versionName and the store page,
     * and reports back through onResult. A missing own package is only logged.
     */
    private void checkForUpdate() {
        try {
            String packageName = getPackageName();
            String updateUrl = "https://play.google.com/store/apps/details?id=" + packageName;
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            new VersionChecker(this, packageInfo.versionName, this).execute(new String[]{updateUrl});
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns Wi-Fi on if it is off. When a saved network other than the camera's cached SSID is
     * present and no preview is running, it builds checkRunnable. Otherwise checkRunnable stays as
     * it was, and message 126 skips posting it when it is null.
     */
    public void checkPendingWifi() {
        if (!wifiHelper.isWifiEnabled()) {
            wifiHelper.enableWifi();
        }
        final String ssid = CacheStore.getWifiSsid(this);
        savedSsid = wifiHelper.getSavedSsid();
        if (savedSsid != null && !savedSsid.equals(ssid) && !isPreviewing()) {
            checkRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isPreviewing()) {
                        // The runnable only reconnects when a scan found the camera's network, no
                        // share is using the phone's connection and Wi-Fi is on. After
                        // reconnecting, it removes any of its own posts that are still pending.
                        scanResult = wifiHelper.scanNetwork(ssid);
                        Logger.debug("runnable",
                                "\u51c6\u5907\u8fde\u63a5\uff1a" + ssid + "; scanResult:" + scanResult);
                        if (scanResult && !waitingNetwork && !shareOneSelected && !shareTwoSelected
                                && wifiHelper.isWifiEnabled()) {
                            reconnectWifi();
                            Logger.debug("runnable", "\u8fde\u63a5");
                            mainHandler.removeCallbacks(checkRunnable);
                            scanResult = false;
                        }
                    }
                }
            };
        }
    }

    /**
     * Returns 0 for voltages up to 0 and from 8.5 up, 90 above 8.0, and 10 for 7.0 and below. In
     * between, it returns ceil((v - 7.0) / 1.25 * 10) * 10 + 10. For example, 7.2 V gives
     * ceil(1.6) = 2, so 30%, and 7.8 V gives ceil(6.4) = 7, so 80%.
     */
    public int mapBatteryLevel(float voltage) {
        return 0.0F < voltage && voltage < 8.5
                ? voltage > 8.0 ? 90 : voltage > 7.0 ? (int) Math.ceil((voltage - 7.0) / 1.25 * 10.0) * 10 + 10 : 10 : 0;
    }

    /**
     * Listeners are attached again because other screens may have replaced them. In landscape, the
     * action buttons stay disabled until message 72 reports decoded frames. The Instagram branch
     * returns early when it has to turn Wi-Fi on, which skips the Twitter and mobile data checks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("H264Activity", "onResume");
        appManager.onActivityResumed();
        resumed = true;
        activityState = 0;
        if (!locationService.isGpsEnabled()) {
            locationService.start(this, latText);
        }
        if (appManager.isDataDisplayed()) {
            flyDataLayout.setVisibility(View.VISIBLE);
        } else {
            flyDataLayout.setVisibility(View.GONE);
        }
        WakeLockUtil.acquireWakeLock(this);
        tcpControl.setListener(this);
        ControlClient.setListener(responseListener);
        com.bumptech.glide.Glide.get(this).clearMemory();
        if (isLandscape()) {
            setLayoutEnabled(false);
            holdLayout.setVisibility(View.VISIBLE);
            updateSdcardStatus();
            checkPendingShare();
        }
        // WXEntryActivity sets this flag when its share ends. On return, the camera network is
        // rejoined and the share buttons are reset.
        if (WXEntryActivity.shareFinished) {
            waitingNetwork = false;
            reconnectWifi();
            resetShareState();
            WXEntryActivity.shareFinished = false;
        }
        if (NetWorkService.networkAvailable && isPreviewing()) {
            wifiIconImg.setImageDrawable(getResources().getDrawable(R.drawable.wifi_green_full));
        } else {
            wifiIconImg.setImageDrawable(getResources().getDrawable(R.drawable.wifi_ununited));
        }
        if (instagramLaunched) {
            Logger.debug("H264Activity", "Instagram\u5206\u4eab\u5b8c\u6210");
            instagramLaunched = false;
            resetShareButtons();
            if (!wifiHelper.isWifiEnabled()) {
                wifiHelper.enableWifi();
                if (wifiStateMonitor == null) {
                    wifiStateMonitor = new WifiStateMonitor(instance, wifiHelper, true);
                    wifiStateMonitor.register();
                }
                return;
            }
        }
        if (twitterPending) {
            Logger.debug("H264Activity", "twitter \u5ef6\u65f6\u7b49\u5f85");
            scheduleShareDelay(lastMediaPath);
            twitterPending = false;
        }
        // After coming back from the mobile data settings: if mobile data is now on, the share
        // configuration is loaded. Otherwise the share is dropped and Wi-Fi is turned back on.
        if (mobileDataPending && NetworkUtils.getConnectivityFlag("getMobileDataEnabled", instance)) {
            ShareDispatcher.loadConfig();
            mobileDataPending = false;
        } else if (mobileDataPending && !NetworkUtils.getConnectivityFlag("getMobileDataEnabled", instance)) {
            mobileDataPending = false;
            waitingNetwork = false;
            if (!wifiHelper.isWifiEnabled()) {
                wifiHelper.enableWifi();
                if (wifiStateMonitor == null) {
                    wifiStateMonitor = new WifiStateMonitor(instance, wifiHelper, true);
                    wifiStateMonitor.register();
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.warn("H264Activity", "onWindowFocusChanged:" + hasFocus);
        if (hasFocus) {
            if (activityState == 0) {
                startInitDialog();
            }
            activityState = 1;
        } else {
            activityState = 2;
        }
    }

    /**
     * Sizing, preview teardown and the pause handling of the action buttons only run in landscape.
     */
    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug("H264Activity", " onConfigurationChanged:" + newConfig.orientation);
    }

    @Override
    protected void onPause() {
        Logger.trace("H264Activity", "onPause()");
        Logger.debug("H264Activity", "twitter onPause()");
        super.onPause();
        resumed = false;
        if (secondaryWifiConnector != null) {
            secondaryWifiConnector.dismissDialog();
        }
        if (wifiConnector != null) {
            wifiConnector.dismissDialog();
        }
        WakeLockUtil.releaseWakeLock();
        activityState = 3;
        Logger.debug("Android7.0", "onPause activityState=" + activityState);
        if (isLandscape()) {
            if (bottomLayout.getVisibility() != View.VISIBLE) {
                mainHandler.removeMessages(71);
                topLayout.clearAnimation();
                joystickUpDown.clearAnimation();
                controlViewLayout.clearAnimation();
                lockLayout.clearAnimation();
                bottomLayout.clearAnimation();
                cameraLayout.clearAnimation();
                topLayout.setVisibility(View.VISIBLE);
                touchControl.setVisibility(View.VISIBLE);
                joystickUpDown.setVisibility(View.VISIBLE);
                controlViewLayout.setVisibility(View.VISIBLE);
                lockLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                cameraLayout.setVisibility(View.VISIBLE);
            }
            stopRecording();
            stopPreview();
            Logger.debug("H264Activity", "onPause dimissInitDialog");
            dismissInitDialog();
            captureRemaining = 0;
            hideDelayCapture();
        }
        appManager.onActivityPaused();
        mainHandler.removeMessages(71);
    }

    /**
     * Stopping the thread takes both steps: setRunning ends the loop, and interrupt wakes it from
     * sleep. The reference is then cleared so that startInitDialog can start a new thread.
     */
    public void dismissInitDialog() {
        Logger.debug("H264Activity", "dimissInitDialog");
        if (initDialogThread != null) {
            Logger.debug("H264Activity", "dimissInitDialog stopThread");
            initDialogThread.setRunning(false);
            initDialogThread.interrupt();
            initDialogThread = null;
        }
        if (this.loadingDialog != null) {
            Logger.debug("H264Activity", "x   dimssLoadingDialog");
            this.loadingDialog.dismissLoading();
            this.loadingDialog = null;
        }
    }

    /**
     * At most one init thread runs at a time. The reference is cleared by dismissInitDialog and by
     * message 0.
     */
    public void startInitDialog() {
        if (initDialogThread == null) {
            initDialogThread = new InitDialogThread(true);
            initDialogThread.start();
        }
    }

    @Override
    public void onResult(boolean isNewVersion) {
        if (isNewVersion) {
            appPackageName = getPackageName();
            viewIntent.setData(Uri.parse("market://details?id=" + appPackageName));
            if (resumed) {
                ExitDialog updateDialog = new ExitDialog();
                updateDialog.setConfirmListener(new ExitDialog.ExitListener() {
                    @Override
                    public void onConfirm() {
                        startActivity(viewIntent);
                    }
                });
                updateDialog.setMessage(getResources().getString(R.string.app_update_tips));
                updateDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                updateDialog.setConfirmText(getResources().getString(R.string.update));
                updateDialog.show(getSupportFragmentManager(), "fix_type");
            }
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(R.mipmap.top_icon);
            builder.setContentTitle(getResources().getString(R.string.app_name));
            builder.setContentText(getResources().getString(R.string.app_update_tips));
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setAutoCancel(true);
            updateIntent = PendingIntent.getActivity(this, 0, viewIntent, 0);
            builder.setContentIntent(updateIntent);
            notificationManager.notify(0, builder.build());
        }
    }

    private void bindViews() {
        // Besides looking up the views, this enlarges the lock area and lock icon and sets the
        // stick ranges. It also registers the surface callback that allows the preview to start.
        mainLayout = (FrameLayout) findViewById(R.id.main_layout);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceview);
        holdLayout = (RelativeLayout) findViewById(R.id.hold_layout);
        centerLayout = (LinearLayout) findViewById(R.id.ll_center_layout);
        topLayout = (RelativeLayout) findViewById(R.id.top_layout);
        recordRoot = (LinearLayout) findViewById(R.id.ll_root_record);
        secondsLayout = (LinearLayout) findViewById(R.id.ll_root_seconds);
        delayCaptureLayout = (FrameLayout) findViewById(R.id.ll_root_delay_capture);
        rootLayout = (FrameLayout) findViewById(R.id.ll_root_parent);
        flyDataLayout = (LinearLayout) findViewById(R.id.fly_data_layout);
        satelliteText = (TextView) findViewById(R.id.tv_satellite_count);
        qualityText = (TextView) findViewById(R.id.tv_satellite_quality);
        magText = (TextView) findViewById(R.id.tv_mag_disturb);
        delayBgView = (DelayBgView) findViewById(R.id.delay_bg_view);
        capturesLayout = (LinearLayout) findViewById(R.id.ll_root_captures);
        logoLayout = (LinearLayout) findViewById(R.id.logo_layout);
        lockLinear = (LinearLayout) findViewById(R.id.lock_Layout);
        sdcardLayout = (LinearLayout) findViewById(R.id.sdcard_layout);
        delayLayout = (LinearLayout) findViewById(R.id.delay_layout);
        captureLayout = (LinearLayout) findViewById(R.id.capture_layout);
        numberLayout = (FrameLayout) findViewById(R.id.number_layout);
        delayTvLayout = (FrameLayout) findViewById(R.id.delay_tv_layout);
        captureTvLayout = (LinearLayout) findViewById(R.id.capture_tv_layout);
        galleryLayout = (LinearLayout) findViewById(R.id.gallery_layout);
        lightingLayout = (LinearLayout) findViewById(R.id.lighting_layout);
        cameraLayout = (LinearLayout) findViewById(R.id.camera_layout);
        recordLayout = (LinearLayout) findViewById(R.id.record_layout);
        surroundLayout = (LinearLayout) findViewById(R.id.surround_layout);
        emergencyLayout = (LinearLayout) findViewById(R.id.emergency_layout);
        shareOneLayout = (LinearLayout) findViewById(R.id.share_one_layout);
        shareTwoLayout = (LinearLayout) findViewById(R.id.share_two_layout);
        settingLayout = (LinearLayout) findViewById(R.id.setting_layout);
        lightImg = (ImageView) findViewById(R.id.light_img);
        lockImgLayout = (RelativeLayout) findViewById(R.id.lock_img);
        lockImg = (ImageView) findViewById(R.id.lock);
        slideIcon = (ImageView) findViewById(R.id.iv_slide);
        emergencyImg = (ImageView) findViewById(R.id.iv_emergency);
        stopRecordImg = (ImageView) findViewById(R.id.iv_stop_record);
        recordTime = (TextView) findViewById(R.id.tv_record_time);
        redCircle = (ImageView) findViewById(R.id.iv_red_circle);
        landingImg = (ImageView) findViewById(R.id.landing_img);
        sdcardImg = (ImageView) findViewById(R.id.sdcard_img);
        sdcardText = (TextView) findViewById(R.id.sdcard_tv);
        loginWebView = (WebView) findViewById(R.id.wv_net);
        loginWebView.getSettings().setJavaScriptEnabled(true);
        lockLayout = (RelativeLayout) findViewById(R.id.rl_lock_layout);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        starCountText = (TextView) findViewById(R.id.tv_star_count);
        batteryView = (BatteryView) findViewById(R.id.battery_img);
        batteryText = (TextView) findViewById(R.id.battery_tv);
        touchControl = (TouchControlView) findViewById(R.id.touch_layout);
        joystickControl = (JoystickControlView) findViewById(R.id.joystick_control_view);
        joystickControl.setXRange(-127, 127);
        joystickControl.setYRange(-127, 127);
        joystickUpDown = (JoystickUpDownView) findViewById(R.id.joystick_up_down_view);
        joystickUpDown.setOutputRange(0, 255);
        joystickControl.setOnTouchListener(new ControlStickTouchListener(this));
        joystickUpDown.setOnTouchListener(new UpDownTouchListener(this));
        joystickUpDown.setOnUpDownMoveChangeListener(new UpDownListener(this));
        joystickControl.setOnMoveChangeListener(new ControlStickListener(this));
        delayImg = (ImageView) findViewById(R.id.iv_delay);
        captureImg = (ImageView) findViewById(R.id.iv_capture);
        threeSecondText = (TextView) findViewById(R.id.tv_three_second);
        tenSecondText = (TextView) findViewById(R.id.tv_ten_second);
        countdownText = (TextView) findViewById(R.id.tv_read_second);
        threePicText = (TextView) findViewById(R.id.tv_three_pic);
        fivePicText = (TextView) findViewById(R.id.tv_five_pic);
        tenPicText = (TextView) findViewById(R.id.tv_ten_pic);
        fifteenPicText = (TextView) findViewById(R.id.tv_fifteen_pic);
        leftRootLayout = (LinearLayout) findViewById(R.id.ll_left_root);
        shareOneIcon = (ImageView) findViewById(R.id.iv_share_one);
        shareTwoIcon = (ImageView) findViewById(R.id.iv_share_two);
        loginButton = (LoginButton) findViewById(R.id.btn_login_button);
        cameraImg = (ImageView) findViewById(R.id.camera_img);
        recordImg = (ImageView) findViewById(R.id.record_img);
        surroundImg = (ImageView) findViewById(R.id.surround_img);
        starImg = (ImageView) findViewById(R.id.iv_star);
        controlViewLayout = (LinearLayout) findViewById(R.id.ll_control_view);
        zeroTopImg = (ImageView) findViewById(R.id.zero_top_img);
        zeroBottomImg = (ImageView) findViewById(R.id.zero_bottom_img);
        zeroLeftImg = (ImageView) findViewById(R.id.zero_left_img);
        zeroRightImg = (ImageView) findViewById(R.id.zero_right_img);
        thumbnailLayout = (LinearLayout) findViewById(R.id.thumbnail_layout);
        batteryLayout = (LinearLayout) findViewById(R.id.rl_battery_layout);
        thumbnailImg = (ImageView) findViewById(R.id.thumbnail_iv);
        wifiIconImg = (ImageView) findViewById(R.id.wifi_icon_iv);
        youtubeLogonLayout = (RelativeLayout) findViewById(R.id.youtube_logon_layout);
        stopYoutubeImg = (ImageView) findViewById(R.id.stop_youtube_logon_iv);
        stopYoutubeImg.setOnClickListener(this);
        findMeImg = (ImageView) findViewById(R.id.find_me_img);
        followMeImg = (ImageView) findViewById(R.id.follow_me_img);
        // The screen size is read once here, and surfaceCreated uses it to size the video.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        // UNSPECIFIED specs measure each view at its natural size, and the lock area and icon are
        // then scaled by 1.5. For example, a 40 px icon becomes 60 px.
        widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        lockImgLayout.measure(widthSpec, heightSpec);
        int layoutHeight = lockImgLayout.getMeasuredHeight();
        RelativeLayout.LayoutParams lockImgLayoutParams = (RelativeLayout.LayoutParams) lockImgLayout.getLayoutParams();
        lockImgLayoutParams.height = (int) (layoutHeight * 1.5);
        lockImgLayout.setLayoutParams(lockImgLayoutParams);
        lockImg.measure(widthSpec, heightSpec);
        int lockHeight = lockImg.getMeasuredHeight();
        int lockWidth = lockImg.getMeasuredWidth();
        RelativeLayout.LayoutParams lockImgParams = (RelativeLayout.LayoutParams) lockImg.getLayoutParams();
        lockImgParams.height = (int) (lockHeight * 1.5);
        lockImgParams.width = (int) (lockWidth * 1.5);
        lockImg.setLayoutParams(lockImgParams);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Logger.debug("H264Activity", "surfaceCreated w:" + screenWidth + " ;h:" + screenHeight);
                // The surface is made as wide as the screen with a 16:9 height. For example, 1920
                // px wide gives 1080 px high.
                surfaceReady = true;
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
                params.height = screenWidth * 9 / 16;
                params.width = screenWidth;
                surfaceView.setLayoutParams(params);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Logger.debug("H264Activity", "surfaceChanged W:" + width + " ; H:" + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Logger.debug("H264Activity", "surfaceDestroyed");
            }
        });
    }

    private void setListeners() {
        // Each button gets both a click listener and a touch listener. The touch listeners return
        // false, so the click still happens after they have cancelled the auto-hide.
        surfaceView.setOnClickListener(this);
        galleryLayout.setOnClickListener(this);
        lightingLayout.setOnClickListener(this);
        cameraLayout.setOnClickListener(this);
        recordLayout.setOnClickListener(this);
        surroundLayout.setOnClickListener(this);
        emergencyLayout.setOnClickListener(this);
        shareOneLayout.setOnClickListener(this);
        shareTwoLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        emergencyImg.setOnClickListener(this);
        logoLayout.setOnClickListener(this);
        landingImg.setOnClickListener(this);
        lockLinear.setOnClickListener(this);
        lightingLayout.setOnTouchListener(hideTouchListener);
        recordLayout.setOnTouchListener(hideTouchListener);
        surroundLayout.setOnTouchListener(hideTouchListener);
        emergencyLayout.setOnTouchListener(hideTouchListener);
        shareOneLayout.setOnTouchListener(hideTouchListener);
        shareTwoLayout.setOnTouchListener(hideTouchListener);
        settingLayout.setOnTouchListener(hideTouchListener);
        emergencyImg.setOnTouchListener(emergencyTouchListener);
        logoLayout.setOnTouchListener(hideTouchListener);
        landingImg.setOnTouchListener(hideTouchListener);
        // Holding the sdcard and lock areas together for 3 seconds toggles the debug info.
        sdcardLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Message 134 toggles the debug overlay. It is only scheduled when this area is
                // pressed while the lock area is already held, and releasing either area cancels
                // it.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        sdcardPressed = true;
                        if (lockPressed && !mainHandler.hasMessages(134)) {
                            mainHandler.sendEmptyMessageDelayed(134, 3000L);
                        }
                        mainHandler.removeMessages(71);
                        break;
                    case MotionEvent.ACTION_UP:
                        sdcardPressed = false;
                        mainHandler.removeMessages(134);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        lockLinear.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // This is the lock-area half of the two-area hold, with the roles of the two
                // pressed flags reversed.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lockPressed = true;
                        if (sdcardPressed && !mainHandler.hasMessages(134)) {
                            mainHandler.sendEmptyMessageDelayed(134, 3000L);
                        }
                        mainHandler.removeMessages(71);
                        break;
                    case MotionEvent.ACTION_UP:
                        lockPressed = false;
                        mainHandler.removeMessages(134);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        zeroTopImg.setOnTouchListener(hideTouchListener);
        zeroBottomImg.setOnTouchListener(hideTouchListener);
        zeroLeftImg.setOnTouchListener(hideTouchListener);
        zeroRightImg.setOnTouchListener(hideTouchListener);
        joystickControl.setOnTouchListener(new ControlStickTouchListener(this));
        joystickUpDown.setOnTouchListener(new UpDownTouchListener(this));
        joystickUpDown.setOnUpDownMoveChangeListener(new UpDownListener(this));
        joystickControl.setOnMoveChangeListener(new ControlStickListener(this));
        // The take-off listener gets the lock icon, the take-off image and the lock layout so it
        // can change them while the slide is dragged.
        takeOffListener = new TakeOffTouchListener(this, lockImg, landingImg, lockLayout);
        touchControl.bind(this, touchControl);
        lockImgLayout.setOnTouchListener(takeOffListener);
        findMeImg.setOnClickListener(this);
        delayLayout.setOnClickListener(this);
        captureLayout.setOnClickListener(this);
        stopRecordImg.setOnClickListener(this);
        threeSecondText.setOnClickListener(this);
        tenSecondText.setOnClickListener(this);
        threePicText.setOnClickListener(this);
        fivePicText.setOnClickListener(this);
        tenPicText.setOnClickListener(this);
        fifteenPicText.setOnClickListener(this);
        zeroTopImg.setOnClickListener(this);
        zeroBottomImg.setOnClickListener(this);
        zeroLeftImg.setOnClickListener(this);
        zeroRightImg.setOnClickListener(this);
        // A long press opens the test settings screen. Returning false means the long press is not
        // marked as consumed.
        batteryLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                startActivity(new Intent(H264Activity.this, TestSettingActivity.class));
                return false;
            }
        });
        // A short tap takes a picture, a long press opens the delay/burst menu.
        cameraLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Logger.debug("H264Activity",
                        "isTakingPictrue:" + takingPicture + " ; capture_pic_size:" + captureRemaining);
                // Touches are ignored while a picture is being taken or when no frame arrived in
                // the current second.
                if (!takingPicture && frameCount >= 1) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            Logger.log("");
                            if (isPreviewing()) {
                                mainHandler.removeMessages(71);
                                mainHandler.sendEmptyMessageDelayed(71, 5000L);
                                // With the panel already open, a press just closes it and cancels
                                // its own auto-close.
                                if (rootLayout.getVisibility() == View.VISIBLE) {
                                    hideDelayCapture();
                                    mainHandler.removeMessages(124);
                                    break;
                                }
                                // Message 70 opens the panel after 1.5 s. If the finger lifts
                                // before then, the message is still pending, is removed, and a
                                // single shot is taken instead. For example, release at 0.8 s
                                // takes a picture, while a 2 s hold opens the panel and the
                                // release does nothing.
                                mainHandler.sendEmptyMessageDelayed(70, 1500L);
                                Logger.log("SEND MSG_CAMERA_TOUCH");
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (mainHandler.hasMessages(70)) {
                                mainHandler.removeMessages(70);
                                if (!takingPicture && isPreviewing()
                                        && recordRoot.getVisibility() != View.VISIBLE) {
                                    // In delayed mode, delayedThread runs the countdown and then
                                    // posts message 119, which takes the single shot.
                                    if (appManager.isDelayTakingPictures()) {
                                        delayedThread.startCountdown(119);
                                        break;
                                    }
                                    setLayoutEnabled(false);
                                    capturePath = MediaFileUtil.createMediaPath(true, H264Activity.this);
                                    captureThread = new CaptureThread(capturePath);
                                    captureThread.start();
                                    takingPicture = true;
                                    // The camera is told to take one picture with no delay, while
                                    // CaptureThread takes the local snapshot from the stream.
                                    sendCommand(CommandCodes.CommandType.CMD_REQ_VID_ENC_CAPTURE.ordinal(), 1, 0);
                                    cameraLayout.setClickable(false);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    Logger.debug("H264Activity", "ONFALSE");
                }
                return false;
            }
        });
        loginWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Takes the token from the redirect fragment: for "...#k=TOKEN&x=y" it is the
                // value after "=" in the first "&" part, here TOKEN. A redirect without one (consent
                // denied) ends the login as its stop button does.
                if (url.contains("localhost:8080") && !url.contains("accounts.google.com")) {
                    // The login layout is hidden before the token is read, and the stop-button
                    // path below restores the camera network and the buttons.
                    postVisibility(youtubeLogonLayout, false);
                    String fragment = Uri.parse(url).getEncodedFragment();
                    String[] token = fragment == null ? new String[0] : fragment.split("&")[0].split("=");
                    if (token.length < 2) {
                        reconnectWifi();
                        resetShareButtons();
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                    YouTubeUploader.accessToken = token[1];
                    Logger.info("testaaaa", "\u83b7\u53d6\u5230token");
                    final String title = CacheStore.getTextTitle(H264Activity.this);
                    final String videoPath = PathHolder.getPath();
                    // The upload runs on its own thread because it does network work. The progress
                    // dialog is shown first, and a missing video restores the camera network at
                    // once.
                    if (new File(videoPath).exists()) {
                        showShareProgress();
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    YouTubeUploader.uploadVideo(H264Activity.this, title, title, new File(videoPath));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    } else {
                        Toast.makeText(H264Activity.this, R.string.video_inexistence, Toast.LENGTH_LONG).show();
                        reconnectWifi();
                        resetShareState();
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    /**
     * Disabling these four buttons stops a second command from being sent while one is
     * outstanding. The handler cases for command replies, send failures and decoded frames turn
     * them back on.
     */
    public void setLayoutEnabled(boolean enabled) {
        Logger.warn("H264Activity", "setLayoutEnabled:" + enabled);
        cameraLayout.setEnabled(enabled);
        recordLayout.setEnabled(enabled);
        surroundLayout.setEnabled(enabled);
        lightingLayout.setEnabled(enabled);
    }

    public void setLayoutAnimation(boolean show) {
        Logger.warn("H264Activity", "setLayoutAnimStart " + show + " " + appManager.isFullScreen());
        // Only animates in full-screen mode, and only when neither the record panel nor the delay
        // panel is showing. Earlier animations are cleared first so that a half-finished one does
        // not fight with the new one.
        if (appManager.isFullScreen() && recordRoot.getVisibility() != View.VISIBLE
                && delayCaptureLayout.getVisibility() != View.VISIBLE) {
            AnimationProvider animations = AnimationProvider.getInstance(this);
            topLayout.clearAnimation();
            joystickUpDown.clearAnimation();
            controlViewLayout.clearAnimation();
            lockLayout.clearAnimation();
            bottomLayout.clearAnimation();
            cameraLayout.clearAnimation();
            flyDataLayout.clearAnimation();
            if (show) {
                Logger.warn("H264Activity", "setLayoutAnimStart getBackEnterAnim ");
                topLayout.startAnimation(animations.getUptodownEnter());
                joystickUpDown.startAnimation(animations.getLeftEnter());
                controlViewLayout.startAnimation(animations.getRightEnter());
                lockLayout.startAnimation(animations.getDowntoupEnter());
                bottomLayout.startAnimation(animations.getDowntoupEnter());
                cameraLayout.startAnimation(animations.getUptodownEnter());
                findMeImg.startAnimation(animations.getRightEnter());
                flyDataLayout.startAnimation(animations.getDowntoupEnter());
                findMeImg.setVisibility(View.VISIBLE);
                topLayout.setVisibility(View.VISIBLE);
                joystickUpDown.setVisibility(View.VISIBLE);
                controlViewLayout.setVisibility(View.VISIBLE);
                lockLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                flyDataLayout.setVisibility(View.VISIBLE);
                cameraLayout.setVisibility(View.VISIBLE);
                // The slide hint only comes back while armedState is 2.
                if (armedState == 2) {
                    slideIcon.setVisibility(View.VISIBLE);
                }
            } else {
                Logger.debug("H264Activity", "setLayoutAnimStart getBackExitAnim ");
                topLayout.startAnimation(animations.getUptodownExit());
                joystickUpDown.startAnimation(animations.getLeftExit());
                controlViewLayout.startAnimation(animations.getRightExit());
                lockLayout.startAnimation(animations.getDowntoupExit());
                bottomLayout.startAnimation(animations.getDowntoupExit());
                cameraLayout.startAnimation(animations.getUptodownExit());
                findMeImg.startAnimation(animations.getRightExit());
                flyDataLayout.startAnimation(animations.getRightExit());
                findMeImg.setVisibility(View.GONE);
                topLayout.setVisibility(View.GONE);
                joystickUpDown.setVisibility(View.GONE);
                controlViewLayout.setVisibility(View.GONE);
                lockLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                cameraLayout.setVisibility(View.GONE);
                flyDataLayout.setVisibility(View.GONE);
                slideIcon.setVisibility(View.GONE);
            }
            layoutVisible = show;
        }
    }

    @Override
    public void onClick(View view) {
        // Set when another screen is opened, so that the auto-hide is not scheduled behind it.
        boolean skipAutoHide = false;
        Logger.debug("H264Activity", "ONCLICK");
        switch (view.getId()) {
            case R.id.surfaceview:
                showLayoutsOnTap();
                break;
            case R.id.record_layout:
                // Recording needs the controls shown, a frame in the current second, no other
                // recording or burst, the capture panel closed and a running preview.
                if (topLayout.getVisibility() == View.VISIBLE && frameCount >= 1 && !recordingVideo
                        && captureRemaining <= 0 && !recordingSurround && !captureLocked && isPreviewing()) {
                    recordTime.setText("00 : 00");
                    recordingVideo = true;
                    setLayoutEnabled(false);
                    recordImg.setImageResource(R.drawable.recording_yellow);
                    // The record panel fills the gap between the bottom of the top bar and the top
                    // of the centre area. For example, a top bar ending at 120 and a centre area
                    // starting at 600 gives a panel 480 px high.
                    int top = topLayout.getBottom();
                    int height = centerLayout.getTop() - topLayout.getBottom();
                    int width = leftRootLayout.getWidth();
                    delayBgView.setShape(true, width, height);
                    recordRoot.setVisibility(View.VISIBLE);
                    stopRecordImg.setVisibility(View.VISIBLE);
                    LayoutUtils.setMargins(recordRoot, 5, top, width, height);
                    recordTimer = new ElapsedTimer(this, recordTime, false);
                    redCircle.setAnimation(AnimationProvider.getInstance(instance).getAlphaFlash());
                    recordTimer.start();
                    recordPath = MediaFileUtil.createMediaPath(false, this);
                    // The stream is recorded locally to recordPath, and the camera is sent the
                    // start command with value -1.
                    Live555Handler.recordStart(recordPath);
                    sendCommand(CommandCodes.CommandType.CMD_REQ_VID_ENC_START.ordinal(), -1);
                    // When a share target is selected and no pictures are queued, message 97 stops
                    // the recording after 30 s and starts the share. isVideoShare then makes
                    // onActivityResult use the size-based delay.
                    if (!shareOneSelected && !shareTwoSelected || PictureQueue.size() != 0) {
                        break;
                    }
                    mainHandler.removeMessages(97);
                    mainHandler.sendEmptyMessageDelayed(97, 30000L);
                    isVideoShare = true;
                }
                break;
            case R.id.surround_layout:
                // Surround recording also needs the aircraft flying and outdoor mode, and
                // otherwise follows the same steps as a normal recording.
                if (topLayout.getVisibility() == View.VISIBLE && frameCount >= 1 && !recordingSurround
                        && captureRemaining <= 0 && !recordingVideo && !captureLocked && isPreviewing() && flying
                        && !appManager.isIndoorPattern()) {
                    recordTime.setText("00 : 00");
                    setLayoutEnabled(false);
                    recordingSurround = true;
                    surroundImg.setImageResource(R.drawable.surround_yellow);
                    int top = topLayout.getBottom();
                    int height = centerLayout.getTop() - topLayout.getBottom();
                    int width = leftRootLayout.getWidth();
                    delayBgView.setShape(true, width, height);
                    recordRoot.setVisibility(View.VISIBLE);
                    stopRecordImg.setVisibility(View.VISIBLE);
                    LayoutUtils.setMargins(recordRoot, 5, top, width, height);
                    surroundTimer = new ElapsedTimer(this, recordTime, true);
                    redCircle.setAnimation(AnimationProvider.getInstance(instance).getAlphaFlash());
                    surroundTimer.start();
                    recordPath = MediaFileUtil.createMediaPath(false, this);
                    Live555Handler.recordStart(recordPath);
                    sendCommand(CommandCodes.CommandType.CMD_REQ_VID_ENC_START.ordinal(), -1);
                }
                break;
            case R.id.iv_emergency:
                Logger.debug("H264Activity", "iv_emergency");
                emergencyStop();
                break;
            case R.id.share_one_layout:
                // Sharing needs a running preview. A target can only be toggled while the other
                // one is off.
                if (!isPreviewing()) {
                    LoadingDialog.show(this, getResources().getString(R.string.no_device), 0);
                    break;
                }
                if (!shareTwoSelected) {
                    shareOneActive = true;
                    shareOneSelected = !shareOneSelected;
                    if (shareOneSelected) {
                        shareOneIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.share_one_click));
                        shareTwoIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.share_two_white));
                        int shareMode = CacheStore.getShareState(this);
                        // A missing key or unreadable JSON counts as setting 0 for this target.
                        String config = FileHelper.readText(AppConfig.shareSettingsPath);
                        int shareOne;
                        try {
                            shareOne = new JSONObject(config).getInt("shareOne");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            shareOne = 0;
                        }
                        // When shareMode is 0, the dialog appears if this target's setting is not
                        // 1, unless the aircraft is flying indoors. Any other shareMode shows no
                        // dialog.
                        if ((shareMode != 0 || !appManager.isIndoorPattern() || !flying) && shareMode == 0 && shareOne != 1) {
                            showShareDialog(false, null);
                        }
                        shareOneSelected = true;
                        break;
                    }
                    shareOneIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                            R.drawable.share_one_white));
                    // Deselecting keeps the target active while pictures or a video path are still
                    // queued for it.
                    if (PathHolder.count() == 0 && PictureQueue.size() == 0) {
                        shareOneActive = false;
                    }
                }
                break;
            case R.id.share_two_layout:
                if (!isPreviewing()) {
                    LoadingDialog.show(this, getResources().getString(R.string.no_device), 0);
                    break;
                }
                if (!shareOneSelected) {
                    shareTwoActive = true;
                    shareTwoSelected = !shareTwoSelected;
                    if (shareTwoSelected) {
                        shareOneIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.share_one_white));
                        shareTwoIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.share_two_click));
                        shareTwoSelected = true;
                        int shareMode = CacheStore.getShareState(this);
                        String config = FileHelper.readText(AppConfig.shareSettingsPath);
                        int shareTwo;
                        try {
                            shareTwo = new JSONObject(config).getInt("shareTwo");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            shareTwo = 0;
                        }
                        // This has the same effect as share one's test: with shareMode 0 and a
                        // setting other than 1, the dialog appears unless the aircraft is flying
                        // indoors.
                        if (shareMode == 0 && appManager.isIndoorPattern() && flying || shareMode != 0 || shareTwo == 1) {
                            break;
                        }
                        showShareDialog(false, null);
                        break;
                    }
                    shareTwoIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                            R.drawable.share_two_white));
                    if (PathHolder.count() == 0 && PictureQueue.size() == 0) {
                        shareTwoActive = false;
                    }
                }
                break;
            case R.id.lighting_layout:
                // The next flash mode is sent to the camera. Message 23, for the reply, moves the
                // local CameraInfo to that mode and updates the icon.
                if (appManager.getCameraInfo() != null) {
                    setLayoutEnabled(false);
                    sendCommand(CommandCodes.CommandType.CMD_REQ_LED_IND_SET.ordinal(),
                            appManager.getCameraInfo().getNextFlash());
                }
                break;
            case R.id.find_me_img:
                Logger.debug("H264Activity", "find_me_img onclick");
                // Only works while flying and not following. The find-me flag is carried in the
                // next control frame, and message 125 clears it again 1 s later. Any active
                // follow-me is also turned off.
                if (flying && !followMe) {
                    appManager.setFindMe(true);
                    if (mainHandler.hasMessages(125)) {
                        mainHandler.removeMessages(125);
                    }
                    mainHandler.sendEmptyMessageDelayed(125, 1000L);
                    findMeImg.setImageResource(R.drawable.find_me_sel);
                    CommandSender.setFollowMe(false);
                    LocationService.setOverrideEnabled(false);
                    followMeImg.setImageResource(appManager.isIndoorPattern() ? R.drawable.follow_me_gray
                            : R.drawable.follow_me);
                    followMe = false;
                    CommandSender.sendFrameAsync();
                }
                break;
            case R.id.zero_left_img:
                adjustAileron(false);
                break;
            case R.id.zero_right_img:
                adjustAileron(true);
                break;
            case R.id.zero_top_img:
                adjustLifting(true);
                break;
            case R.id.zero_bottom_img:
                adjustLifting(false);
                break;
            case R.id.landing_img:
                Logger.warn("H264Activity", "landing_img" + readyToTakeOff + " " + locked);
                // Taps only count while the controls are unlocked. Before take-off, the checks run
                // in this order: charging, low battery, phone GPS, over-current, then the weak
                // signal (outdoors only). Each refusing dialog locks the controls when confirmed.
                if (!locked) {
                    if (readyToTakeOff) {
                        Logger.log("landing_img \u4e00\u952e\u8d77\u98de\u6309\u94ae capacity:" + batteryPercent
                                + " charge:" + chargeState);
                        if (chargeState == 1) {
                            notificationDialog = new NotificationDialog();
                            notificationDialog.setMessageResId(R.string.the_plane_is_charging_can_not_take_off);
                            notificationDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                            notificationDialog.setListener(new NotificationDialog.NotificationListener() {
                                @Override
                                public void onConfirm() {
                                    lockControl();
                                }
                            });
                            notificationDialog.show(getSupportFragmentManager(), "fix_type");
                            break;
                        }
                        if (lowBattery) {
                            notificationDialog = new NotificationDialog();
                            notificationDialog.setMessageResId(R.string.less_than_10_of_electricity_automatic_return);
                            notificationDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                            notificationDialog.setListener(new NotificationDialog.NotificationListener() {
                                @Override
                                public void onConfirm() {
                                    lockControl();
                                }
                            });
                            notificationDialog.show(getSupportFragmentManager(), "fix_type");
                            break;
                        }
                        if (!phoneGpsEnabled) {
                            promptEnableGps();
                            break;
                        }
                        if (currentOver) {
                            notificationDialog = new NotificationDialog();
                            notificationDialog.setMessageResId(R.string.curr_over);
                            notificationDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                            notificationDialog.setListener(new NotificationDialog.NotificationListener() {
                                @Override
                                public void onConfirm() {
                                    lockControl();
                                }
                            });
                            notificationDialog.show(getSupportFragmentManager(), "fix_type");
                            break;
                        }
                        if (altitude < lowAltitude && !appManager.isIndoorPattern()) {
                            notificationDialog = new NotificationDialog();
                            notificationDialog.setMessageResId(R.string.gps_lows_signal);
                            notificationDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                            notificationDialog.setListener(new NotificationDialog.NotificationListener() {
                                @Override
                                public void onConfirm() {
                                    lockControl();
                                }
                            });
                            notificationDialog.show(getSupportFragmentManager(), "fix_type");
                            break;
                        }
                        // When all checks pass, the trims are reset and flag 0 is sent. While
                        // flying, a tap sends the same flag and marks that a landing was
                        // requested.
                        takeOffListener.setLocked(true);
                        aileronTrim = 32;
                        liftingTrim = 32;
                        CommandSender.setFlagAndSendTimed(0);
                        break;
                    }
                    if (!readyToTakeOff) {
                        CommandSender.setFlagAndSendTimed(0);
                        landingRequested = true;
                    }
                }
                break;
            case R.id.gallery_layout:
                // The gallery only opens while armedState is 0.
                if (armedState == 0) {
                    startActivity(new Intent(this, GalleryActivity.class));
                    skipAutoHide = true;
                }
                break;
            case R.id.setting_layout:
                startActivity(new Intent(this, SettingActivity.class));
                skipAutoHide = true;
                break;
            case R.id.logo_layout:
                Logger.debug("H264Activity", "onclick logo");
                // Follow-me only works unlocked and outdoors, and needs a location fix. Each tap
                // while flying switches it on or off and changes both CommandSender and the
                // location override.
                if (!locked && !appManager.isIndoorPattern()) {
                    if (!phoneGpsEnabled) {
                        promptEnableGps();
                    }
                    if (!LocationService.hasFix) {
                        LoadingDialog.show(this, getResources().getString(R.string.wait_gps), 500);
                        break;
                    }
                    if (!followMe && flying) {
                        CommandSender.setFollowMe(true);
                        LocationService.setOverrideEnabled(true);
                        followMeImg.setImageResource(R.drawable.follow_me_sel);
                        followMe = true;
                        followMeUsed = true;
                        break;
                    }
                    if (followMe && flying) {
                        CommandSender.setFollowMe(false);
                        LocationService.setOverrideEnabled(false);
                        followMeImg.setImageResource(R.drawable.follow_me);
                        followMe = false;
                    }
                }
                break;
            case R.id.stop_youtube_logon_iv:
                // Cancelling the YouTube login rejoins the camera network and clears the share
                // selection.
                youtubeLogonLayout.setVisibility(View.GONE);
                reconnectWifi();
                resetShareButtons();
                break;
            case R.id.tv_three_pic:
                if (mainHandler.hasMessages(124)) {
                    mainHandler.removeMessages(124);
                }
                // In delayed mode, messages 120 to 123 start the 3-, 5-, 10- and 15-shot bursts
                // once the countdown ends.
                if (appManager.isDelayTakingPictures()) {
                    delayedThread.startCountdown(120);
                    break;
                }
                startBurstCapture(3);
                break;
            case R.id.tv_five_pic:
                if (mainHandler.hasMessages(124)) {
                    mainHandler.removeMessages(124);
                }
                if (appManager.isDelayTakingPictures()) {
                    delayedThread.startCountdown(121);
                    break;
                }
                startBurstCapture(5);
                break;
            case R.id.tv_ten_pic:
                if (mainHandler.hasMessages(124)) {
                    mainHandler.removeMessages(124);
                }
                if (appManager.isDelayTakingPictures()) {
                    delayedThread.startCountdown(122);
                    break;
                }
                startBurstCapture(10);
                break;
            case R.id.tv_fifteen_pic:
                if (mainHandler.hasMessages(124)) {
                    mainHandler.removeMessages(124);
                }
                if (appManager.isDelayTakingPictures()) {
                    delayedThread.startCountdown(123);
                    break;
                }
                startBurstCapture(15);
                break;
            // Cancels any running countdown, opens the panel at full height with the 3 s and 10 s
            // options, and closes it automatically after 5 s unless another choice is made.
            case R.id.delay_layout:
                {
                    if (countdownController != null) {
                        countdownController.cancel();
                        countdownController = null;
                    }
                    delayBgView.setShape(false, delayWidth, delayHeight);
                    Logger.log("delayCaptureHeight:" + delayHeight + "  width:" + delayWidth);
                    LayoutUtils.setMargins(delayCaptureLayout, delayX, delayY, delayWidth, delayHeight);
                    numberLayout.setVisibility(View.VISIBLE);
                    threeSecondText.setVisibility(View.VISIBLE);
                    tenSecondText.setVisibility(View.VISIBLE);
                    countdownText.setVisibility(View.INVISIBLE);
                    delayImg.setImageDrawable(getResources().getDrawable(R.drawable.delayed_select));
                    captureImg.setImageDrawable(getResources()
                            .getDrawable(R.drawable.continuous_shooting_white));
                    setCaptureTabs(false);
                    if (mainHandler.hasMessages(124)) {
                        mainHandler.removeMessages(124);
                    }
                    mainHandler.sendEmptyMessageDelayed(124, 5000L);
                    break;
                }
            // Switches the open panel to the burst counts and restarts the 5 s auto-close.
            case R.id.capture_layout:
                {
                    if (countdownController != null) {
                        countdownController.cancel();
                        countdownController = null;
                    }
                    delayBgView.setShape(false, delayWidth, delayHeight);
                    LayoutUtils.setMargins(delayCaptureLayout, delayX, delayY, delayWidth, delayHeight);
                    numberLayout.setVisibility(View.VISIBLE);
                    captureImg.setImageDrawable(getResources()
                            .getDrawable(R.drawable.continuous_shooting_select));
                    delayImg.setImageDrawable(getResources().getDrawable(R.drawable.delayed_white));
                    setCaptureTabs(true);
                    if (countdownController != null) {
                        countdownController.cancel();
                    }
                    if (mainHandler.hasMessages(124)) {
                        mainHandler.removeMessages(124);
                    }
                    mainHandler.sendEmptyMessageDelayed(124, 5000L);
                    break;
                }
            case R.id.tv_three_second:
                if (mainHandler.hasMessages(124)) {
                    mainHandler.removeMessages(124);
                }
                // The pending auto-close is removed before the countdown starts so the panel stays
                // open while it runs.
                startTimedCapture(3);
                break;
            case R.id.tv_ten_second:
                if (mainHandler.hasMessages(124)) {
                    mainHandler.removeMessages(124);
                }
                startTimedCapture(10);
                break;
            case R.id.iv_stop_record:
                // The surround flag is cleared in the control frame before the recording stops.
                if (recordingSurround) {
                    CommandSender.setSurround(false);
                }
                stopRecording();
                break;
            default:
                break;
        }
        // Every click restarts the 5-second auto-hide while previewing, unless another screen was
        // just opened.
        mainHandler.removeMessages(71);
        if (isPreviewing() && !skipAutoHide) {
            mainHandler.sendEmptyMessageDelayed(71, 5000L);
        }
    }

    /**
     * Trims move by 1 and are clamped to plus or minus maxTrim. For example, 64 + 1 stays 64 and
     * -64 - 1 stays -64. The value is saved and sent in a new frame, and nothing happens while
     * locked.
     */
    public void adjustAileron(boolean increase) {
        if (!locked) {
            if (increase) {
                aileronTrim = aileronTrim + 1 > maxTrim ? maxTrim : aileronTrim + 1;
            } else {
                aileronTrim = aileronTrim - 1 < -maxTrim ? -maxTrim : aileronTrim - 1;
            }
            CacheStore.setAileron(this, aileronTrim);
            CommandSender.sendFrameAsync();
        }
    }

    /**
     * Sends flag 3, then message 48 stops any recording on the handler thread.
     */
    public void emergencyStop() {
        if (!locked) {
            emergencyLanding = true;
            CommandSender.setFlagAndSendTimed(3);
            mainHandler.sendEmptyMessage(48);
        }
    }

    public void adjustLifting(boolean increase) {
        if (!locked) {
            if (increase) {
                liftingTrim = liftingTrim + 1 > maxTrim ? maxTrim : liftingTrim + 1;
            } else {
                liftingTrim = liftingTrim - 1 < -maxTrim ? -maxTrim : liftingTrim - 1;
            }
            CacheStore.setLifting(this, liftingTrim);
            CommandSender.sendFrameAsync();
        }
    }

    /**
     * Posts message 68, so the countdown's finish callback can shrink the panel to half height
     * without touching the views itself.
     */
    private void postCollapseDelayPanel() {
        Message message = Message.obtain();
        message.what = 68;
        mainHandler.sendMessage(message);
    }

    /**
     * Does nothing unless a recording is running. The buttons stay disabled until the reply to the
     * stop command re-enables them. When a share target is selected and no pictures are queued,
     * the file becomes the share path and message 97 runs at once instead of after its 30 s delay.
     */
    private void stopRecording() {
        if (recordingVideo || recordingSurround) {
            redCircle.clearAnimation();
            recordRoot.setVisibility(View.INVISIBLE);
            stopRecordImg.setVisibility(View.INVISIBLE);
            surroundImg.setImageResource(R.drawable.surround_white);
            recordImg.setImageResource(R.drawable.record_white);
            if (decoder != null && (recordingVideo || recordingSurround)) {
                Logger.warn("H264Activity", "SDL recordStop recording recordStop");
                sendCommand(CommandCodes.CommandType.CMD_REQ_VID_ENC_STOP.ordinal(), captureRemaining);
                Live555Handler.recordStop();
            }
            recordingVideo = false;
            recordingSurround = false;
            setLayoutEnabled(false);
            if (surroundTimer != null) {
                surroundTimer.stop();
            }
            if (recordTimer != null) {
                recordTimer.stop();
            }
            if ((shareOneSelected || shareTwoSelected) && PictureQueue.size() == 0) {
                PathHolder.setPath(recordPath);
                mainHandler.removeMessages(97);
                mainHandler.sendEmptyMessage(97);
            }
            MediaFileUtil.scanMediaFile(recordPath, this);
            lastMediaPath = recordPath;
        }
    }

    /**
     * Shows either the delay options or the burst counts in the panel, and hides the other set.
     */
    private void setCaptureTabs(boolean showCapture) {
        delayTvLayout.setVisibility(showCapture ? View.INVISIBLE : View.VISIBLE);
        captureTvLayout.setVisibility(showCapture ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The camera gets its capture command with the delay right away, while CountdownController
     * counts the same seconds on screen. When the countdown finishes, the options come back, the
     * panel collapses and the local snapshot is taken.
     */
    public void startTimedCapture(int delaySeconds) {
        if (frameCount >= 1) {
            threeSecondText.setVisibility(View.INVISIBLE);
            tenSecondText.setVisibility(View.INVISIBLE);
            countdownText.setText(delaySeconds + "s");
            countdownText.setVisibility(View.VISIBLE);
            if (isPreviewing()) {
                sendCommand(CommandCodes.CommandType.CMD_REQ_VID_ENC_CAPTURE.ordinal(), 1, delaySeconds);
            }
            countdownController = new CountdownController(this, countdownText, delaySeconds, mainHandler);
            countdownController.startCountdown(new CountdownController.CountdownListener() {
                @Override
                public void onFinished() {
                    Logger.log("UPDATE_RECORD_TIME XXXX process");
                    postVisibility(threeSecondText, true);
                    postVisibility(tenSecondText, true);
                    postVisibility(countdownText, false);
                    postCollapseDelayPanel();
                    captureLocked = false;
                    if (isPreviewing()) {
                        takingPicture = true;
                        capturePath = MediaFileUtil.createMediaPath(true, H264Activity.this);
                        captureThread = new CaptureThread(capturePath);
                        captureThread.start();
                        setLayoutEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * Each saved shot reaches message 18, which lowers captureRemaining and starts the next
     * CaptureThread. For example, a count of 3 takes shots at 3, 2 and 1 remaining and closes the
     * panel once it reaches 0. The camera is told the count in one command.
     */
    public void startBurstCapture(int count) {
        if (frameCount >= 1) {
            numberLayout.setVisibility(View.GONE);
            captureLocked = false;
            this.captureRemaining = count;
            numberLayout.setVisibility(View.GONE);
            captureImg.setImageDrawable(getResources().getDrawable(R.drawable.continuous_shooting_white));
            delayBgView.setShape(true, delayWidth, delayHeight / 2);
            LayoutUtils.setMargins(delayCaptureLayout, delayX, delayY, delayWidth, delayHeight / 2);
            captureLayout.setEnabled(false);
            delayLayout.setEnabled(false);
            if (isPreviewing()) {
                takingPicture = true;
                capturePath = MediaFileUtil.createMediaPath(true, this);
                captureThread = new CaptureThread(capturePath);
                captureThread.start();
                setLayoutEnabled(false);
                sendCommand(CommandCodes.CommandType.CMD_REQ_VID_ENC_CAPTURE.ordinal(), this.captureRemaining, 0);
            }
        }
    }

    // The control and GPS streams go out once the main screen has been created, also while another
    // screen (calibration) is in front of it.
    public static boolean isSendingEnabled() {
        // Listeners on other screens call this before sending.
        return instance != null;
    }

    /**
     * The preview counts as running between a successful startPreview and stopPreview.
     */
    public static boolean isPreviewing() {
        Logger.warn("H264Activity", "mainLayout.getChildCount(): isPreviewing");
        return decoder != null;
    }

    /**
     * A second call while decoder is set only logs. The codec is configured for the surface before
     * Live555Handler.init starts the stream, so onFrame always has a decoder to feed. Message 136
     * is armed to restart the preview if nothing is decoded within 10 s.
     */
    private void startPreview() {
        Logger.info("H264Activity", "Thread is previewStart");
        if (decoder == null) {
            try {
                if (!surfaceReady) {
                    mainHandler.sendEmptyMessageDelayed(4, 500L);
                    return;
                }
                Logger.debug("H264Activity", "tart");
                // Any failure while creating, configuring or starting the codec leaves decoder
                // null, so isPreviewing stays false and no stream is started.
                decoder = MediaCodec.createDecoderByType("video/avc");
                decoder.configure(AvcFormat.VIDEO_FORMAT, surfaceView.getHolder().getSurface(), null, 0);
                decoder.start();
                videoDecoder = new VideoDecoder();
                videoDecoder.setCodec(decoder);
                // VideoDecoder posts message 72 to report decoded frames and message 137 to report
                // decode errors.
                videoDecoder.setHandler(mainHandler, 72);
                videoDecoder.setErrorMessageWhat(137);
                videoDecoder.start();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("H264Activity",
                        "\u4e0d\u652f\u6301\u786c\u89e3\u7801_error:" + e.getMessage());
                decoder = null;
                return;
            }
            if (mainHandler.hasMessages(136)) {
                mainHandler.removeMessages(136);
            }
            mainHandler.sendEmptyMessageDelayed(136, 10000L);
            Live555Handler.setPreviewListener(this);
            Live555Handler.init();
        } else {
            Logger.debug("H264Activity", "tart not null");
        }
    }

    private void stopPreview() {
        // Cancels the watchdog, shuts the stream down, then releases the codec. After a decode
        // error the codec's stop call is skipped, but release still runs. The splash image is
        // shown again and the video surface is made transparent.
        if (mainHandler.hasMessages(136)) {
            mainHandler.removeMessages(136);
        }
        if (decoder != null) {
            Logger.warn("H264Activity", "SDL top recording");
            Live555Handler.shutDown();
            if (decoder != null) {
                try {
                    if (videoDecoder != null && !videoDecoder.isDecodeError()) {
                        decoder.stop();
                    }
                    decoder.release();
                    decoder = null;
                    if (videoDecoder != null) {
                        videoDecoder.stopDecoding();
                        videoDecoder = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.warn("H264Activity", "top:" + e.toString());
                }
            }
            Logger.warn("H264Activity", "SDL top end");
        }
        mainLayout.setBackground(getResources().getDrawable(R.drawable.screen));
        surfaceView.setAlpha(0.0F);
        setLayoutEnabled(false);
    }

    @Override
    public void onMessage(String data) {
        Logger.warn("H264Activity", "upData:" + data);
        if (data.equals("tcp_fail_receive")) {
            mainHandler.sendEmptyMessage(25);
        } else if (data.equals("sdcard_update")) {
            mainHandler.sendEmptyMessage(54);
        } else if (data.equals("power_update")) {
            mainHandler.sendEmptyMessage(112);
        } else {
            try {
                JSONObject json = new JSONObject(data);
                // CMD is an ordinal of CommandCodes.CommandType, and RESULT 0 means success. Most
                // replies map to a success or failure message code.
                int cmdIndex = Integer.valueOf(json.getString("CMD"));
                // A type without a case here keeps what 0, so it is handled as message 0, which
                // stops the init thread.
                CommandCodes.CommandType cmdType = CommandCodes.CommandType.values()[cmdIndex];
                int result = Integer.valueOf(json.getString("RESULT"));
                responseReceived = true;
                Message message = mainHandler.obtainMessage();
                switch (cmdType) {
                    case CMD_REQ_VID_ENC_PREVIEW_ON:
                        message.what = result == 0 ? 4 : 5;
                        break;
                    case CMD_REQ_VID_ENC_PREVIEW_OFF:
                        message.what = result == 0 ? 6 : 7;
                        break;
                    case CMD_REQ_VID_ENC_CAPTURE:
                        message.what = 33;
                        break;
                    case CMD_REQ_VID_ENC_START:
                        message.what = result == 0 ? 36 : 37;
                        break;
                    case CMD_REQ_VID_ENC_STOP:
                        message.what = result == 0 ? 38 : 39;
                        break;
                    case CMD_REQ_LED_IND_SET:
                        message.what = 23;
                        break;
                    // PARAM, M_CARD and Wifi_Param are JSON objects packed as strings, so each one
                    // is parsed again. The space values are only read when the card is online.
                    case CMD_REQ_SYS_PARAM_GET:
                        {
                            JSONObject params = new JSONObject(json.getString("PARAM"));
                            CameraInfo info = new CameraInfo();
                            info.setCharge(Integer.valueOf(params.getString("M_BATTERY")));
                            info.setBrightness(Integer.valueOf(params.getString("M_BHT")));
                            info.setWhiteBalance(Integer.valueOf(params.getString("M_AWB")));
                            info.setFlash(Integer.valueOf(params.getString("M_LED_MODE")));
                            info.setExposure(Integer.valueOf(params.getString("M_AE")));
                            info.setContrast(Integer.valueOf(params.getString("M_CTS")));
                            info.setVersion(params.getString("FirmWare"));
                            JSONObject card = new JSONObject(params.getString("M_CARD"));
                            int online = Integer.valueOf(card.getString("online"));
                            info.setSdcardStatus(online);
                            if (online != 0) {
                                info.setSdcardFreeSpace(Integer.valueOf(card.getString("freeSpace")));
                                info.setSdcardUsedSpace(Integer.valueOf(card.getString("usedSpace")));
                                info.setSdcardTotalSpace(Integer.valueOf(card.getString("totalSpace")));
                            }
                            JSONObject wifiParams = new JSONObject(params.getString("Wifi_Param"));
                            info.setWifiName(wifiParams.getString("ssid"));
                            info.setWifiPassword(wifiParams.getString("pass_phrase"));
                            Logger.info("H264Activity", info.toString());
                            message.obj = info;
                            message.what = result == 0 ? 21 : 22;
                            break;
                        }
                    case CMD_CFM_X_Y_UPDATE:
                        message.what = result == 0 ? 49 : 50;
                        break;
                    case CMD_REQ_DATE_TIME_SET:
                        message.what = result == 0 ? 51 : 52;
                        break;
                    case CMD_REQ_ENC_CAPTURE_SET_NUM:
                        message.what = result == 0 ? 73 : 80;
                        break;
                    case CMD_REQ_FIRMWARE_UPDATE:
                        message.what = result == 0 ? 113 : 115;
                        break;
                    default:
                        break;
                }
                Logger.warn("H264Activity", "seq:" + cmdType.toString() + " " + cmdType.ordinal());
                message.arg1 = result;
                // The reply is handled 500 ms later, with RESULT passed in arg1.
                mainHandler.sendMessageDelayed(message, 500L);
            } catch (JSONException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                Logger.warn("H264Activity", "upData: JSONException " + e.toString());
            }
        }
    }

    /**
     * Does nothing before the screen exists, because the static views are not bound yet. Unlike
     * resetShareButtons, it leaves the queued pictures and paths in place.
     */
    public static void resetShareState() {
        if (instance != null) {
            shareOneIcon.setImageResource(R.drawable.share_one_white);
            shareOneLayout.setEnabled(true);
            shareTwoIcon.setImageResource(R.drawable.share_two_white);
            shareTwoSelected = false;
            shareOneSelected = false;
            shareTwoActive = false;
            shareOneActive = false;
            shareReset = true;
        }
    }

    /**
     * Without camera parameters, the card shows as closed and the flash icon falls back to its
     * default. Otherwise the icon shows the free space, rounded by adding 0.5. For example, 2000
     * free of 16000 is 12.5%, shown as 13% without blinking. At 8% it blinks. A total of 0 shows
     * the closed card.
     */
    public void updateSdcardStatus() {
        if (appManager.getCameraInfo() == null) {
            sdcardImg.setImageResource(R.drawable.sdcard_shut);
            Logger.info("H264Activity", "setFlickerAnimation false ");
            setFlicker(sdcardImg, false);
            sdcardText.setText("0%");
            sdcardText.setVisibility(View.INVISIBLE);
            lightImg.setImageResource(R.drawable.lightning);
        } else {
            CameraInfo.FLASH_TYPE type = CameraInfo.FLASH_TYPE.values()[appManager.getCameraInfo().getFlash()];
            switch (type) {
                case NORMAL_ONCE:
                    lightImg.setImageResource(R.drawable.lightning_one);
                    break;
                case ALWAYS_OPEN:
                    lightImg.setImageResource(R.drawable.lightning);
                    break;
                case ALWAYS_CLOSE:
                    lightImg.setImageResource(R.drawable.lightning_close);
                    break;
                default:
                    break;
            }
            Logger.info("H264Activity", "MSG_CMD_REQ_SYS_PARAM_GET:" + appManager.getCameraInfo().getSdcardTotalSpace());
            // New camera parameters also bring hidden controls back and restart their auto-hide.
            if (bottomLayout.getVisibility() != View.VISIBLE) {
                setLayoutAnimation(true);
                mainHandler.removeMessages(71);
                mainHandler.sendEmptyMessageDelayed(71, 5000L);
            }
            if (appManager.getCameraInfo().getSdcardTotalSpace() == 0) {
                sdcardImg.setImageResource(R.drawable.sdcard_shut);
                Logger.info("H264Activity", "setFlickerAnimation false ");
                setFlicker(sdcardImg, false);
                sdcardText.setText("0%");
                sdcardText.setVisibility(View.INVISIBLE);
            } else {
                double percentage = appManager.getCameraInfo().getSdcardFreeSpace() * 100.0
                        / appManager.getCameraInfo().getSdcardTotalSpace();
                Logger.info("H264Activity",
                        "space false :" + percentage + " tachApp.getCameraInfo().getSdcardFreeSpace():"
                        + appManager.getCameraInfo().getSdcardFreeSpace());
                int leftPercent = (int) (percentage + 0.5);
                if (leftPercent <= 10) {
                    sdcardImg.setImageResource(R.drawable.sdcard);
                    sdcardText.setText(leftPercent + "%");
                    setFlicker(sdcardImg, true);
                } else if (leftPercent > 10 && leftPercent <= 25) {
                    sdcardImg.setImageResource(R.drawable.sdcard);
                    sdcardText.setText(leftPercent + "%");
                    setFlicker(sdcardImg, false);
                } else {
                    sdcardText.setText(leftPercent + "%");
                    setFlicker(sdcardImg, false);
                    sdcardImg.setImageResource(R.drawable.sdcard_white);
                }
                sdcardText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Attaching the shared blink animation starts the fade loop, and clearing it leaves the view
     * fully visible.
     */
    public void setFlicker(ImageView imageView, boolean flicker) {
        if (flicker) {
            imageView.setAnimation(blinkAnimation);
            imageView.startAnimation(blinkAnimation);
        } else {
            imageView.clearAnimation();
        }
    }

    /**
     * Each command is sent on its own thread because TcpControl does network I/O. Message 0 after
     * a successful send stops the init thread, and message 1 after a failed send re-enables the
     * buttons.
     */
    public void sendCommand(final int cmd, final int value) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sendStr = CommandBuilder.buildCommand(cmd, value);
                Logger.warn("H264Activity", "sendStr:" + sendStr);
                mainHandler.sendEmptyMessage(tcpControl.sendCommand(sendStr) ? 0 : 1);
            }
        }).start();
    }

    public void sendCommand(final int cmd, final String value) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sendStr = CommandBuilder.buildCommand(cmd, value);
                Logger.warn("H264Activity", "sendStr:" + sendStr);
                mainHandler.sendEmptyMessage(tcpControl.sendCommand(sendStr) ? 0 : 1);
            }
        }).start();
    }

    /**
     * This is the second step of the connection sequence: the reply comes back as message 51,
     * which starts the preview.
     */
    public void sendDateTime() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sendStr = CommandBuilder.buildCommand(CommandCodes.CommandType.CMD_REQ_DATE_TIME_SET.ordinal());
                Logger.warn("H264Activity", "sendStr:" + sendStr);
                mainHandler.sendEmptyMessage(tcpControl.sendCommand(sendStr) ? 0 : 1);
            }
        }).start();
    }

    public void sendCommand(final int cmd, final int value1, final int value2) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sendStr = CommandBuilder.buildCommand(cmd, value1, value2);
                Logger.warn("H264Activity", "sendStr:" + sendStr);
                mainHandler.sendEmptyMessage(tcpControl.sendCommand(sendStr) ? 0 : 1);
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        if (mainHandler.hasMessages(99)) {
            appManager.exitApp();
        } else {
            mainHandler.sendEmptyMessageDelayed(99, 2000L);
            Toast.makeText(this, R.string.finish_app, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.trace("H264Activity", "onDestroy()");
        if (wifiStateMonitor != null) {
            wifiStateMonitor.unregister();
            wifiStateMonitor = null;
        }
        if (delayedThread != null) {
            delayedThread.setRunning(false);
            delayedThread = null;
        }
        satelliteBlinkRunning = false;
        tickThread.interrupt();
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(sensorListener);
        ControlClient.stop();
        locationService.stop();
        if (batteryController != null) {
            batteryController.stopBlinking();
        }
    }

    public void setPitch(int pitch) {
        // A new control frame is sent for each pitch change.
        H264Activity.pitchValue = pitch;
        CommandSender.sendFrameAsync();
    }

    /**
     * Timers running on other threads use this to have message 16 write the time as formatTime
     * text.
     */
    public void updateTimerText(TextView textView, int seconds) {
        Message message = Message.obtain();
        message.what = 16;
        message.obj = textView;
        message.arg1 = seconds;
        mainHandler.sendMessage(message);
    }

    /**
     * arg1 1 makes the view visible and 0 makes it invisible. setViewInvisible leaves arg1 at 0,
     * so it always hides the view.
     */
    public void postVisibility(View view, boolean visible) {
        Message message = Message.obtain();
        message.what = 9;
        message.arg1 = visible ? 1 : 0;
        message.obj = view;
        mainHandler.sendMessage(message);
    }

    public void setViewInvisible(View view) {
        Message message = Message.obtain();
        message.what = 9;
        message.obj = view;
        mainHandler.sendMessage(message);
    }

    /**
     * Pads minutes and seconds to two digits. For example, 125 gives "02 : 05", and 6000 gives
     * "100 : 00", because longer minute counts are not padded.
     */
    public String formatTime(int timeSeconds) {
        int minutes = timeSeconds / 60;
        int seconds = timeSeconds % 60;
        return (String.valueOf(minutes).length() == 1 ? "0" + minutes : "" + minutes) + " : "
                + (String.valueOf(seconds).length() == 1 ? "0" + seconds : "" + seconds);
    }

    /**
     * Makes the new picture visible to media scanning, and has ActivityHelper post message 18 when
     * it completes. Message 18 continues the burst or ends the run.
     */
    public void handleCapturedPicture(String path, int type) {
        ActivityHelper helper = new ActivityHelper(this);
        MediaFileUtil.scanMediaFile(path, this);
        helper.registerCallback(path, new ActivityHelper.Callback() {
            @Override
            public void onComplete() {
                mainHandler.sendEmptyMessage(18);
            }
        });
    }

    public void postCharging(boolean charging) {
        Message message = Message.obtain();
        message.what = 64;
        message.arg1 = !charging ? 0 : 1;
        mainHandler.sendMessage(message);
    }

    public void showBatteryLevel(int level, int type) {
        Message message = Message.obtain();
        message.what = 19;
        message.arg1 = level;
        message.arg2 = type;
        mainHandler.sendMessage(message);
    }

    public void setAutoHide(boolean enabled) {
        if (enabled) {
            mainHandler.removeMessages(71);
            mainHandler.sendEmptyMessageDelayed(71, 5000L);
        } else {
            mainHandler.removeMessages(71);
        }
    }

    public void setImage(ImageView imageView, int resId) {
        Message message = new Message();
        message.what = 8;
        message.obj = imageView;
        message.arg1 = resId;
        mainHandler.sendMessage(message);
    }

    public void setIconEnabled(ImageView imageView, boolean enabled) {
        Message message = new Message();
        message.what = 88;
        message.obj = imageView;
        message.arg1 = enabled ? 1 : 0;
        mainHandler.sendMessage(message);
    }

    /**
     * Message 34 lays a black view over the screen as a shutter flash, plays the shutter sound,
     * runs the callback, and message 35 removes the view 100 ms later.
     */
    public void postCaptureFlash(ActivityHelper.Callback callback) {
        Message message = Message.obtain();
        message.what = 34;
        message.obj = callback;
        mainHandler.sendMessage(message);
    }

    private final SensorListener sensorListener = new SensorListener();

    public void initSensors() {
        // Registers the first sensor of each type at game rate with one listener. sensorsAvailable
        // is only set when both sensors exist.
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        boolean hasMagneticSensor = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() > 0;
        boolean hasAccelerometer = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0;
        if (hasMagneticSensor) {
            Sensor sensor = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).get(0);
            // One listener takes both sensors. It writes the shared arrays that updateHeading
            // reads.
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
        if (hasAccelerometer) {
            Sensor sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
        if (hasMagneticSensor && hasAccelerometer) {
            sensorsAvailable = true;
        }
    }

    /**
     * Converts the azimuth from radians to degrees, moves negative values into 0 to 360, and
     * truncates. For example, -90.4 becomes 269.6 and is sent as 269. Unlocked, it sends the
     * phone's position with this heading and flag 0. Locked with a new declination, it sends the
     * declination with flag 1 instead.
     */
    private void updateHeading() {
        float[] orientation = new float[3];
        float[] rotation = new float[9];
        SensorManager.getRotationMatrix(rotation, null, accelValues, magValues);
        SensorManager.getOrientation(rotation, orientation);
        orientation[0] = (float) Math.toDegrees(orientation[0]);
        if (orientation[0] < 0.0F) {
            orientation[0] += 360.0F;
        }
        H264Activity.heading = (short) orientation[0];
        if (!locked) {
            StreamSendThread.setPendingData(CRC16.getGpsBytes(LocationService.latitude, LocationService.longitude, H264Activity.heading, 0));
        } else if (locked && connectedDeclinationChanged) {
            scheduleHeadingReset();
            StreamSendThread.setPendingData(CRC16.getGpsBytes(LocationService.latitude, LocationService.longitude, (short) declination, 1));
        }
    }

    /**
     * Only one message 117 is pending at a time, so repeated sensor events do not push it back.
     * The declination is therefore sent for about 1 s after the first locked event.
     */
    public void scheduleHeadingReset() {
        if (!mainHandler.hasMessages(117)) {
            mainHandler.sendEmptyMessageDelayed(117, 1000L);
        }
    }

    @Override
    public void playResult(int result) {
        Logger.warn("H264Activity", "playResult:" + result);
        mainHandler.sendEmptyMessage(result == 0 ? 2 : 3);
    }

    @Override
    public void onFrame(byte[] frame) {
        if (frame != null) {
            frameCount++;
            bytesReceived += frame.length;
            totalBytes += frame.length;
            if (videoDecoder != null) {
                videoDecoder.queueFrame(frame);
            }
        }
    }

    /**
     * Posts message 57, so any thread or dialog can lock the controls and the views change on the
     * handler thread.
     */
    public void lockControl() {
        mainHandler.sendEmptyMessage(57);
    }

    public void prepareYoutubeLogin() {
        Message message = Message.obtain();
        message.what = 65;
        mainHandler.sendMessage(message);
    }

    public static void facebookLogin() {
        Message message = Message.obtain();
        message.what = 66;
        mainHandler.sendMessage(message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log("onActivityResult");
        if (requestCode == 264) {
            Logger.log("resultCode:" + resultCode);
        } else {
            StartUpActivity.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == shareRequestCode) {
            if (isVideoShare) {
                scheduleShareDelay(lastMediaPath);
            } else {
                mainHandler.sendEmptyMessageDelayed(81, 2000L);
            }
            waitingNetwork = false;
        }
    }

    /**
     * Needs the SSID and password cached from the camera parameters in message 21, and does
     * nothing without them. With Wi-Fi on, it connects at once. Otherwise it turns Wi-Fi on and
     * registers a WifiStateMonitor.
     */
    public static void reconnectWifi() {
        String ssid = CacheStore.getWifiSsid(instance);
        String password = CacheStore.getWifiPassword(instance);
        boolean wifiEnabled = wifiHelper.isWifiEnabled();
        if (!TextUtils.isEmpty(ssid) && password != null) {
            if (wifiEnabled) {
                int networkId = wifiHelper.getNetworkId(ssid);
                Logger.debug("wifiname", "\u91cd\u8fde\u56de\u56fe\u4f20" + ssid + networkId);
                wifiConnector = new WifiConnector(ssid, password, networkId, wifiHelper, false, instance);
                wifiConnector.connect();
                wifiConnector.setForeground(resumed);
            } else {
                wifiHelper.enableWifi();
                wifiStateMonitor = new WifiStateMonitor(instance, wifiHelper, true);
                wifiStateMonitor.register();
            }
        }
    }

    /**
     * Turns Wi-Fi off so that the share goes out over mobile data. If mobile data is off, the
     * settings screen is opened instead of registering the monitor.
     */
    public static void shareNetwork() {
        Logger.debug("H264Activity", "ShareNetwork");
        ShareState.active = true;
        if (wifiHelper.isWifiEnabled()) {
            wifiHelper.disableWifi();
            if (NetworkUtils.getConnectivityFlag("getMobileDataEnabled", instance)) {
                if (wifiStateMonitor == null) {
                    wifiStateMonitor = new WifiStateMonitor(instance, wifiHelper, false);
                    wifiStateMonitor.register();
                }
            } else {
                openMobileDataSettings();
            }
        }
    }

    /**
     * Above API 10 it opens the data roaming settings. Older releases get the wireless settings
     * component. mobileDataPending lets onResume handle the return.
     */
    public static void openMobileDataSettings() {
        Intent intent;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            intent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
            Logger.debug("AVAILABLE", "\u8df3\u8f6c\u79fb\u52a8\u7f51\u7edc\u754c\u976210");
        } else {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.WirelessSettings"));
            intent.setAction("android.intent.action.VIEW");
            Logger.debug("AVAILABLE", "\u8df3\u8f6c\u79fb\u52a8\u7f51\u7edc\u754c\u9762");
        }
        mobileDataPending = true;
        instance.startActivity(intent);
    }

    public void checkPendingShare() {
        if (hasPendingShare()) {}
    }

    /**
     * Reports whether any video path or picture is still queued for sharing.
     */
    public static boolean hasPendingShare() {
        return PathHolder.count() > 0 || PictureQueue.size() > 0;
    }

    @Override
    public void onStatusChanged(int type, boolean success) {
        // The YouTube uploader asks for its login page this way; it is no share result.
        if (type == showWebViewStatus) {
            // Any other status ends the share: the queues are cleared, and the result is reported
            // through message 127 if the share used mobile data, or through 81 or 82 if Wi-Fi
            // stayed on.
            postVisibility(youtubeLogonLayout, true);
            return;
        }
        Logger.debug("testaaa", "" + success);
        ShareState.active = false;
        PictureQueue.clear();
        PathHolder.clear();
        if (!wifiHelper.isWifiEnabled()) {
            wifiHelper.enableWifi();
            if (wifiStateMonitor == null) {
                wifiStateMonitor = new WifiStateMonitor(instance, wifiHelper, true);
                wifiStateMonitor.register();
            }
            Message message = mainHandler.obtainMessage();
            message.what = 127;
            message.arg1 = !success ? 2 : 1;
            mainHandler.sendMessage(message);
            Logger.debug("testaaa", success + "\u79fb\u52a8\u7f51\u7edc\u5206\u4eab");
        } else if (success) {
            mainHandler.sendEmptyMessage(81);
        } else {
            mainHandler.sendEmptyMessage(82);
            // After a failed share over Wi-Fi, a pending reconnect check is dropped.
            mainHandler.removeCallbacks(checkRunnable);
        }
    }

    /**
     * Reads the setting for whichever target is active. 0, 2, 3 and 4 choose the dialog title. 1
     * shows no dialog, and with a path goes straight to shareNetwork. Any other value shows the
     * dialog with no title set. Unreadable settings count as 0 for share two.
     */
    public static void showShareDialog(boolean finished, String path) {
        Logger.debug("H264Activity", "shareDialog()");
        SharePreviewDialog dialog = new SharePreviewDialog(finished, path);
        String config = FileHelper.readText(AppConfig.shareSettingsPath);
        int shareOne = 0;
        int shareTwo;
        try {
            JSONObject json = new JSONObject(config);
            shareOne = json.getInt("shareOne");
            shareTwo = json.getInt("shareTwo");
        } catch (JSONException e) {
            e.printStackTrace();
            shareTwo = 0;
        }
        switch (!shareOneActive ? shareTwo : shareOne) {
            case 0:
                dialog.setTitleResId(R.string.share_reach_facebook);
                break;
            case 1:
                if (path != null) {
                    shareNetwork();
                }
                return;
            case 2:
                dialog.setTitleResId(R.string.share_reach_youtube);
                break;
            case 3:
                dialog.setTitleResId(R.string.share_reach_twitter);
                break;
            case 4:
                dialog.setTitleResId(R.string.share_reach_google_plus);
                break;
            default:
                break;
        }
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
        dialog.show(instance.getSupportFragmentManager(), "fix_type");
    }

    /**
     * The thumbnail box is a quarter of the left column in from the left, as tall as the gap under
     * the top bar, and 16:9 wide. For example, 360 px high gives 640 px wide. Message 105
     * collapses it again 2 s after a shot.
     */
    public void showThumbnail(String path) {
        thumbnailImg.setBackgroundColor(getResources().getColor(R.color.white));
        thumbnailImg.setPadding(5, 5, 5, 5);
        thumbnailImg.setImageURI(Uri.fromFile(new File(path)));
        int left = leftRootLayout.getWidth() / 4;
        int top = topLayout.getBottom();
        int height = centerLayout.getTop() - topLayout.getBottom();
        int width = height * 16 / 9;
        LayoutUtils.setMargins(thumbnailLayout, left, top, width, height);
    }

    /**
     * Does more than resetShareState: it also ends the share state and empties both queues.
     */
    public static void resetShareButtons() {
        if (instance != null) {
            shareOneIcon.setImageBitmap(BitmapFactory.decodeResource(instance.getResources(),
                    R.drawable.share_one_white));
            shareOneLayout.setEnabled(true);
            shareTwoIcon.setImageBitmap(BitmapFactory.decodeResource(instance.getResources(),
                    R.drawable.share_two_white));
            shareOneSelected = false;
            shareTwoSelected = false;
            ShareState.active = false;
            shareOneActive = false;
            shareTwoActive = false;
            PictureQueue.clear();
            PathHolder.clear();
        }
    }

    /**
     * Message 89 opens the Google+ share when that app is installed. Otherwise message 96 rejoins
     * the camera network and shows the install hint.
     */
    public static void showMoreShare() {
        if (NetworkUtils.isPackageInstalled("com.google.android.apps.plus", instance)) {
            mainHandler.sendEmptyMessage(89);
        } else {
            mainHandler.sendEmptyMessage(96);
        }
    }

    /**
     * Levels 1 to 5 map to messages 100 to 104. Without a preview, the disconnected icon is shown
     * whatever the level. Other levels change nothing.
     */
    public static void setWifiSignalLevel(int level) {
        if (wifiIconHandler != null) {
            if (isPreviewing()) {
                switch (level) {
                    case 1:
                        {
                            wifiIconHandler.sendEmptyMessage(100);
                            break;
                        }
                    case 2:
                        {
                            wifiIconHandler.sendEmptyMessage(101);
                            break;
                        }
                    case 3:
                        {
                            wifiIconHandler.sendEmptyMessage(102);
                            break;
                        }
                    case 4:
                        {
                            wifiIconHandler.sendEmptyMessage(103);
                            break;
                        }
                    case 5:
                        {
                            wifiIconHandler.sendEmptyMessage(104);
                            break;
                        }
                    default:
                        break;
                }
            } else {
                wifiIconHandler.sendEmptyMessage(104);
            }
        }
    }

    /**
     * Plays at the music stream's current volume on both channels. For example, 10 of 15 gives
     * 0.67. loop is SoundPool's repeat count, so 0 plays once and 2 plays three times. The
     * returned stream id is kept for the low-battery clip.
     */
    public int playSound(int sound, int loop) {
        AudioManager audioManager = (AudioManager) instance.getSystemService(Context.AUDIO_SERVICE);
        float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return soundPool.play(soundIds.get(sound), volume, volume, 1, loop, 1.0F);
    }

    /**
     * The dialog is kept in a static field so that dismissShareProgress can close it later.
     */
    public static void showShareProgress() {
        shareProgressDialog = new ShareProgressDialog();
        shareProgressDialog.setMessageResId(R.string.ShareProgressbarDialog);
        shareProgressDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
        shareProgressDialog.show(instance.getSupportFragmentManager(), "fix_type");
    }

    public static void dismissShareProgress() {
        if (shareProgressDialog != null) {
            shareProgressDialog.dismiss();
            shareProgressDialog = null;
        }
    }

    /**
     * Searches the asset root for the bundled firmware zip, replaces any earlier copy in dir, and
     * copies it in 1 KB chunks. Errors are only logged and the path is still returned, so the
     * caller checks that the file exists before uploading it.
     */
    public String copyUpdatePackage(String dir) {
        String fileName = "";
        try {
            int i = 0;
            String[] files = getAssets().list("");
            while (true) {
                if (i >= files.length) {
                    fileName = "";
                    break;
                }
                Logger.warn("H264Activity", i + "-----files--" + files[i]);
                if (files[i].equals(firmwareVersion + ".zip")) {
                    fileName = files[i];
                    break;
                }
                i++;
            }
            InputStream input = getAssets().open(fileName);
            File file = new File(dir + File.separator + fileName);
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream output = new FileOutputStream(new File(dir + File.separator + fileName));
            byte[] buffer = new byte[1024];
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                output.write(buffer, 0, read);
            }
            output.flush();
            input.close();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dir + File.separator + fileName;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Logger.debug("takepic", "isTakingPictrue =" + takingPicture);
                if (!takingPicture && frameCount >= 5) {
                    if (isPreviewing() && recordRoot.getVisibility() != View.VISIBLE) {
                        if (appManager.isDelayTakingPictures()) {
                            delayedThread.startCountdown(119);
                            break;
                        }
                        setLayoutEnabled(false);
                        capturePath = MediaFileUtil.createMediaPath(true, this);
                        captureThread = new CaptureThread(capturePath);
                        captureThread.start();
                        takingPicture = true;
                        sendCommand(CommandCodes.CommandType.CMD_REQ_VID_ENC_CAPTURE.ordinal(), 1, 0);
                        cameraLayout.setClickable(false);
                    }
                    break;
                }
                Logger.debug("H264Activity", "ONFALSE");
                break;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    public void showCalibrationTip(String text) {
        // Confirming locks the controls and opens the calibration screen. resumed is cleared at
        // once, so status dialogs stop before onPause runs. Cancelling only locks the controls.
        if (resumed) {
            Logger.debug("H264Activity", "showCalibrationDialog");
            calibrationDialog = new ExitDialog();
            if (text == null) {
                calibrationDialog.setMessage(getResources().getString(R.string.calibration_tips));
            } else {
                calibrationDialog.setMessage(text);
            }
            calibrationDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
            calibrationDialog.setConfirmListener(new ExitDialog.ExitListener() {
                @Override
                public void onConfirm() {
                    lockControl();
                    startActivity(new Intent(H264Activity.this, CalibrateActivity.class));
                    resumed = false;
                }
            });
            calibrationDialog.setCancelListener(new ExitDialog.ExitListener() {
                @Override
                public void onConfirm() {
                    lockControl();
                    calibrationDialog.dismiss();
                }
            });
            calibrationDialog.show(getSupportFragmentManager(), "fix_type");
        }
    }

    // The share's end comes back through onStatusChanged; nothing is left to do once it is queued.
    public static void endShare() {}

    /**
     * Returns true once the camera has answered a command, until the next TCP receive failure.
     */
    public static boolean isConnected() {
        return responseReceived;
    }

    public void hideDelayCapture() {
        // An open timed countdown keeps the panel. It closes only while countdownText is hidden.
        if (countdownText.getVisibility() == View.INVISIBLE) {
            // Closing the panel restarts the 5 s auto-hide, resets the camera icon and stops any
            // countdown.
            mainHandler.removeMessages(71);
            mainHandler.sendEmptyMessageDelayed(71, 5000L);
            cameraImg.setImageResource(R.drawable.camera);
            delayCaptureLayout.setVisibility(View.INVISIBLE);
            rootLayout.setVisibility(View.INVISIBLE);
            captureLocked = false;
            if (countdownController != null) {
                countdownController.cancel();
                countdownController = null;
            }
        }
    }

    /**
     * Confirming opens the location settings. Cancelling records that the phone's GPS stays off.
     */
    public static void promptEnableGps() {
        final ExitDialog dialog = new ExitDialog();
        dialog.setConfirmListener(new ExitDialog.ExitListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                instance.startActivityForResult(intent, 0);
                dialog.dismiss();
            }
        });
        dialog.setCancelListener(new ExitDialog.ExitListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                phoneGpsEnabled = false;
            }
        });
        dialog.setMessage(instance.getResources().getString(R.string.gps_fail_open));
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
        dialog.show(instance.getSupportFragmentManager(), "fix_type");
    }

    // Waits longer before reporting success the larger the shared file is.
    public void scheduleShareDelay(String path) {
        // For example, a formatted size of 4.2 waits 20 s and 7.5 waits 30 s. A size of 0 or above
        // 8 falls to 40 s. A missing file schedules nothing and shows no progress dialog, but
        // isVideoShare is still cleared.
        File file = new File(path);
        if (file.exists()) {
            long size = FileHelper.getFolderSize(file);
            double sizeMb = Double.parseDouble(FileHelper.formatSize(size));
            Logger.debug("totalSizeOfFilesInDir", ":" + size + "\u683c\u5f0f\u5316\u540e:" + sizeMb);
            if (sizeMb > 0.0 && sizeMb <= 3.0) {
                Logger.debug("totalSizeOfFilesInDir", ":3MB\u5de6\u53f3");
                mainHandler.sendEmptyMessageDelayed(81, 12000L);
            } else if (sizeMb > 3.0 && sizeMb <= 5.0) {
                Logger.debug("totalSizeOfFilesInDir", ":5MB\u5de6\u53f3");
                mainHandler.sendEmptyMessageDelayed(81, 20000L);
            } else if (sizeMb > 5.0 && sizeMb <= 8.0) {
                Logger.debug("totalSizeOfFilesInDir", ":8MB\u5de6\u53f3");
                mainHandler.sendEmptyMessageDelayed(81, 30000L);
            } else {
                mainHandler.sendEmptyMessageDelayed(81, 40000L);
            }
            showShareProgress();
        }
        isVideoShare = false;
    }

    /**
     * Only a last path containing ".mp4" opens the composer, and twitterPending lets onResume
     * start the success delay. Without the Twitter app, the share is dropped and the camera
     * network is rejoined.
     */
    public static void shareCurrentVideo() {
        if (NetworkUtils.isPackageInstalled("com.twitter.android", instance)) {
            String title = CacheStore.getTextTitle(instance);
            if (lastMediaPath.contains(".mp4")) {
                com.twitter.sdk.android.tweetcomposer.TweetComposer.Builder builder = new com.twitter.sdk.android.tweetcomposer.TweetComposer.Builder(instance);
                builder.text(title);
                builder.image(Uri.parse("file://" + lastMediaPath));
                builder.show();
                Logger.debug("H264Activity", "twitter \u53d1\u9001\u8bf7\u6c42");
                twitterPending = true;
            }
        } else {
            LoadingDialog.show(instance, instance.getText(R.string.install_Twitter), 0);
            resetShareState();
            reconnectWifi();
        }
    }

    /**
     * Outdoors, the surround and follow-me icons are active and the trim arrows are hidden.
     * Indoors, the icons are greyed and the arrows are shown.
     */
    public void setSurroundIcons(boolean indoor) {
        surroundImg.setImageResource(indoor ? R.drawable.surround_gray
                : R.drawable.surround_white);
        followMeImg.setImageResource(indoor ? R.drawable.follow_me_gray
                : R.drawable.follow_me);
        zeroTopImg.setVisibility(indoor ? View.VISIBLE : View.INVISIBLE);
        zeroBottomImg.setVisibility(indoor ? View.VISIBLE : View.INVISIBLE);
        zeroLeftImg.setVisibility(indoor ? View.VISIBLE : View.INVISIBLE);
        zeroRightImg.setVisibility(!indoor ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Called when the aircraft disarms. It also ends any active follow-me in both CommandSender
     * and the location override.
     */
    public void resetSurroundIcons() {
        surroundImg.setImageResource(R.drawable.surround_white);
        followMeImg.setImageResource(R.drawable.follow_me);
        zeroTopImg.setVisibility(View.VISIBLE);
        zeroBottomImg.setVisibility(View.VISIBLE);
        zeroLeftImg.setVisibility(View.VISIBLE);
        zeroRightImg.setVisibility(View.VISIBLE);
        if (followMe) {
            CommandSender.setFollowMe(false);
            LocationService.setOverrideEnabled(false);
            followMe = false;
        }
    }

    /**
     * The stick listeners call these two methods: moving a stick cancels the auto-hide, and
     * releasing it schedules the hide for 5 s later.
     */
    public static void onStickMoving() {
        if (mainHandler.hasMessages(71)) {
            mainHandler.removeMessages(71);
        }
    }

    public static void onStickReleased() {
        mainHandler.sendEmptyMessageDelayed(71, 5000L);
    }

    /**
     * Only reacts while the top bar is hidden, and brings the controls back with a 5 s auto-hide.
     */
    public void showLayoutsOnTap() {
        if (topLayout.getVisibility() != View.VISIBLE) {
            Logger.warn("H264Activity", "setLayoutAnimStart mainLayout:ACTION_UP");
            setLayoutAnimation(true);
            mainHandler.removeMessages(71);
            mainHandler.sendEmptyMessageDelayed(71, 5000L);
        }
    }

    /**
     * Created on the main thread in onCreate, so its Looper is the main one and it can change
     * wifiIconImg directly.
     */
    class WifiIconHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 100:
                    wifiIconImg.setImageResource(R.drawable.wifi_green_full);
                    break;
                case 101:
                    wifiIconImg.setImageResource(R.drawable.wifi_green);
                    break;
                case 102:
                    wifiIconImg.setImageResource(R.drawable.wifi_yellow);
                    break;
                case 103:
                    wifiIconImg.setImageResource(R.drawable.wifi_gules);
                    break;
                case 104:
                    wifiIconImg.setImageResource(R.drawable.wifi_ununited);
                    break;
                default:
                    break;
            }
        }
    }

    private final class SensorListener implements SensorEventListener {
        /**
         * Keeps the event's values array for each sensor type and recomputes the heading after
         * every event from either sensor.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magValues = event.values;
            }
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelValues = event.values;
            }
            updateHeading();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    }

    /**
     * Created on the main thread, so every case runs there and may touch views. Cases 25 and 26
     * end with break and reach the link-loss alarm after the switch. All other cases return.
     */
    class MainHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // A command was sent, so the camera link works, and the init thread is
                    // stopped.
                    Logger.debug("result2", "\u8fde\u63a5\u6210\u529f");
                    if (initDialogThread != null) {
                        initDialogThread.setRunning(false);
                        initDialogThread.interrupt();
                        initDialogThread = null;
                    }
                    return;
                case 1:
                    setLayoutEnabled(true);
                    return;
                case 2:
                    {
                        // The stream is playing. The auto-hide is restarted, and a pending
                        // declination is handed to updateHeading to send while the controls are
                        // locked.
                        mainHandler.removeMessages(71);
                        mainHandler.sendEmptyMessageDelayed(71, 5000L);
                        connectionLost = false;
                        if (declinationChanged) {
                            connectedDeclinationChanged = true;
                            declinationChanged = false;
                        }
                        Logger.info("H264Activity", "MSG_PLAY_SUCCESS");
                        return;
                    }
                case 3:
                    Logger.debug("runnable", "MSG_PLAY_FAIL");
                    stopPreview();
                    return;
                case 4:
                    Logger.debug("H264Activity", "Thread is MSG_CMD_REQ_VID_ENC_PREVIEW_ON_ tart");
                    // Also used as the retry for startPreview before the surface exists, and by
                    // the init thread when it does not request parameters.
                    startPreview();
                    dismissInitDialog();
                    return;
                case 5:
                    dismissInitDialog();
                    return;
                case 6:
                    setLayoutEnabled(true);
                    return;
                case 7:
                    setLayoutEnabled(true);
                    return;
                case 8:
                    ((ImageView) message.obj).setImageResource(message.arg1);
                    return;
                case 9:
                    if (message.obj != null) {
                        ((View) message.obj).setVisibility(message.arg1 != 1 ? View.INVISIBLE : View.VISIBLE);
                    }
                    return;
                case 16:
                    Logger.log("UPDATE_RECORD_TIME " + formatTime(message.arg1));
                    ((TextView) message.obj).setText(formatTime(message.arg1));
                    return;
                case 17:
                    {
                        // arg1 is the result of takePictrue, where 0 means success. A success
                        // waits for ActivityHelper's message 18 to finish the shot. A failure
                        // deletes the partial file and makes the camera button usable again.
                        captureThread = null;
                        if (message.arg1 == 0) {
                            Logger.warn("H264Activity", "MSG_TAKE_PICTURE_RESULT " + captureRemaining);
                            MediaFileUtil.scanMediaFile(capturePath, H264Activity.this);
                            if (topLayout.getVisibility() == View.VISIBLE) {
                                showThumbnail(capturePath);
                            }
                            handleCapturedPicture(capturePath, 1);
                            return;
                        }
                        Logger.debug("H264Activity", "isTakingPictrue SET FALSE MSG_TAKE_PICTURE_RESULT");
                        takingPicture = false;
                        if (capturePath != null) {
                            File file = new File(capturePath);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        cameraLayout.setClickable(true);
                        captureStartTime = 0L;
                        captureEndTime = 0L;
                        return;
                    }
                case 18:
                    {
                        // After every saved shot, the thumbnail is collapsed again after 2 s. With
                        // a share target selected and no video path queued, the picture is queued
                        // for sharing.
                        if (mainHandler.hasMessages(105)) {
                            mainHandler.removeMessages(105);
                        }
                        mainHandler.sendEmptyMessageDelayed(105, 2000L);
                        if ((shareOneSelected || shareTwoSelected) && PathHolder.count() == 0) {
                            PictureQueue.add(capturePath);
                        }
                        // For example, a 3-shot burst comes through here at 3, 2 and 1. The first
                        // two start the next CaptureThread, and the last ends the run. A single
                        // shot arrives with 0 and becomes -1, which also ends the run.
                        captureRemaining--;
                        if (captureRemaining > 0 && isPreviewing()) {
                            capturePath = MediaFileUtil.createMediaPath(true, H264Activity.this);
                            captureThread = new CaptureThread(capturePath);
                            captureThread.start();
                            return;
                        }
                        Logger.debug("takepicture", "" + captureRemaining);
                        cameraImg.setImageResource(R.drawable.camera);
                        delayCaptureLayout.setVisibility(View.INVISIBLE);
                        rootLayout.setVisibility(View.INVISIBLE);
                        delayLayout.setEnabled(true);
                        captureLayout.setEnabled(true);
                        cameraLayout.setClickable(true);
                        takingPicture = false;
                        setLayoutEnabled(true);
                        captureStartTime = 0L;
                        captureEndTime = 0L;
                        // The end of a run restores the panel, the buttons and the timing, and
                        // starts the share through message 97 when a target is selected.
                        if (shareOneSelected || shareTwoSelected) {
                            mainHandler.sendEmptyMessage(97);
                        }
                        Logger.debug("takepicture", "" + capturePath);
                        CacheStore.setPictureSharePath(H264Activity.this, capturePath);
                        lastMediaPath = capturePath;
                        mainHandler.removeMessages(71);
                        mainHandler.sendEmptyMessageDelayed(71, 5000L);
                        return;
                    }
                case 19:
                    batteryView.setLevelColor(message.arg1, message.arg2);
                    return;
                case 20:
                    {
                        ((TextView) message.obj).setText(message.getData().getString("text"));
                        return;
                    }
                case 21:
                    {
                        // The camera parameters arrived. The date and time are sent first, and
                        // their reply, message 51, starts the preview. The Wi-Fi credentials are
                        // cached for reconnectWifi, and message 112 refreshes the charge state.
                        sendDateTime();
                        appManager.setCameraInfo((CameraInfo) message.obj);
                        Logger.warn("H264Activity", appManager.getCameraInfo().toString());
                        CacheStore.setWifiSsid(instance, appManager.getCameraInfo().getWifiName());
                        CacheStore.setWifiPassword(instance, appManager.getCameraInfo().getWifiPassword());
                        updateSdcardStatus();
                        mainHandler.sendEmptyMessage(112);
                        // The update is offered once, and only while resumed, when compareVersions
                        // returns 1 for the bundled version against the camera's.
                        if (VersionCompare.compareVersions(firmwareVersion, appManager.getCameraInfo().getVersion()) == 1
                                && !firmwareChecked && resumed) {
                            firmwareChecked = true;
                            final ExitDialog updateDialog = new ExitDialog();
                            updateDialog.setConfirmListener(new ExitDialog.ExitListener() {
                                @Override
                                public void onConfirm() {
                                    // The bundled zip is copied to the cache directory and
                                    // uploaded on a worker thread. The upload's steps map to
                                    // message 106 on success, which sends the update command, to
                                    // 114 while loading, and to 115 on failure.
                                    final File updateFile = new File(copyUpdatePackage(getCacheDir().getPath()));
                                    if (updateFile != null && updateFile.exists()) {
                                        Logger.warn("H264Activity", "file:" + updateFile.length());
                                        textDialog = new TextDialog();
                                        textDialog.setText(getResources().getString(R.string.update_ing));
                                        textDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                                        textDialog.show(getSupportFragmentManager(), "fix_type");
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                UploadEvents uploader = UploadEvents.getInstance(getApplicationContext());
                                                Logger.warn("H264Activity",
                                                        "uploadSingleFile:" + updateFile.getAbsolutePath());
                                                try {
                                                    uploader.uploadFile(updateFile, "\\mnt", new UploadEvents.ProgressListener() {
                                                        @Override
                                                        public void onProgress(String currentStep, long uploadedSize, File file) {
                                                            Logger.debug("H264Activity",
                                                                    "currentStep=" + currentStep);
                                                            if (currentStep.equals("FTP_UPLOAD_SUCCESS")) {
                                                                mainHandler.sendEmptyMessage(106);
                                                            } else if (currentStep.equals("FTP_UPLOAD_LOADING")) {
                                                                Message progressMessage = mainHandler.obtainMessage();
                                                                progressMessage.what = 114;
                                                                mainHandler.sendMessage(progressMessage);
                                                            } else if (currentStep.equals("FTP_UPLOAD_FAIL")
                                                                    || currentStep.equals("FTP_CONNECT_FAIL")) {
                                                                mainHandler.sendEmptyMessage(115);
                                                            }
                                                        }
                                                    });
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).start();
                                    } else {
                                        Logger.warn("H264Activity", "file == null || !file.exists()////");
                                    }
                                }
                            });
                            updateDialog.setCancelListener(new ExitDialog.ExitListener() {
                                @Override
                                public void onConfirm() {
                                    updateDialog.dismiss();
                                }
                            });
                            updateDialog.setMessage(getResources().getString(R.string.update_tips));
                            updateDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                            updateDialog.setConfirmText(getResources().getString(R.string.update));
                            updateDialog.show(getSupportFragmentManager(), "fix_type");
                        }
                        return;
                    }
                case 22:
                    setLayoutEnabled(true);
                    return;
                case 23:
                    {
                        // The LED command succeeded, so the local CameraInfo moves to the next
                        // flash mode to match the camera, and the icon follows it.
                        setLayoutEnabled(true);
                        appManager.getCameraInfo().setNextFlash();
                        CameraInfo.FLASH_TYPE type = CameraInfo.FLASH_TYPE.values()[appManager.getCameraInfo().getFlash()];
                        switch (type) {
                            case NORMAL_ONCE:
                                lightImg.setImageResource(R.drawable.lightning_one);
                                return;
                            case ALWAYS_OPEN:
                                lightImg.setImageResource(R.drawable.lightning);
                                return;
                            case ALWAYS_CLOSE:
                                lightImg.setImageResource(R.drawable.lightning_close);
                                return;
                            default:
                                return;
                        }
                    }
                case 24:
                    setLayoutEnabled(true);
                    return;
                case 25:
                    // The TCP receive failed while not paused. The preview is stopped, the
                    // controls are shown, the camera parameters are forgotten and the init thread
                    // starts reconnecting. Message 126 then handles the Wi-Fi side 1 s later.
                    if (activityState != 3) {
                        if (isPreviewing()) {
                            stopPreview();
                            removeMessages(71);
                            if (bottomLayout.getVisibility() != View.VISIBLE) {
                                setLayoutAnimation(true);
                            }
                        }
                        appManager.setCameraInfo(null);
                        updateSdcardStatus();
                        startInitDialog();
                        connectionLost = true;
                        responseReceived = false;
                        mainHandler.sendEmptyMessageDelayed(126, 1000L);
                        break;
                    }
                    return;
                case 26:
                    // No flight status for 3 seconds: the flight controller is disconnected.
                    break;
                case 32:
                    if (loadingDialog != null) {
                        loadingDialog.dismissLoading();
                        loadingDialog = null;
                    }
                    return;
                case 33:
                    Logger.debug("takepicture", "MSG_CMD_REQ_VID_ENC_CAPTURE");
                    setLayoutEnabled(true);
                    return;
                case 34:
                    {
                        // Shows the thumbnail of the shot being taken when the controls are
                        // visible, then lays the black flash view over the screen.
                        Logger.debug("H264Activity", "SET_BACKGROUND_BLACK");
                        if (topLayout.getVisibility() == View.VISIBLE) {
                            showThumbnail(capturePath);
                        }
                        blackView = new View(H264Activity.this);
                        blackView.setBackgroundColor(Color.parseColor("#000000"));
                        blackView.setLayoutParams(mainLayout.getLayoutParams());
                        mainLayout.addView(blackView);
                        ActivityHelper.Callback callback = (ActivityHelper.Callback) message.obj;
                        playSound(1, 0);
                        callback.onComplete();
                        mainHandler.sendEmptyMessageDelayed(35, 100L);
                        return;
                    }
                // Removes the flash view added by message 34.
                case 35:
                    if (mainLayout.getChildCount() > 2) {
                        mainLayout.removeView(blackView);
                        blackView = null;
                    }
                    return;
                // Replies to recording, capture-count and other commands only need the action
                // buttons re-enabled, whatever the result.
                case 36:
                case 37:
                case 38:
                case 39:
                case 73:
                case 80:
                    setLayoutEnabled(true);
                    return;
                case 40:
                    Toast.makeText(H264Activity.this, (String) message.obj, Toast.LENGTH_SHORT).show();
                    return;
                case 48:
                    stopRecording();
                    return;
                case 49:
                    setLayoutEnabled(true);
                    return;
                case 50:
                    setLayoutEnabled(true);
                    return;
                case 51:
                    Logger.info("H264Activity", "Thread is MSG_CMD_REQ_DATE_TIME_SET");
                    // The date and time were set, which is the last step before the preview
                    // starts.
                    startPreview();
                    return;
                case 52:
                    setLayoutEnabled(true);
                    return;
                case 53:
                    if (message.obj != null) {
                        ((View) message.obj).setVisibility(View.GONE);
                    }
                    return;
                case 54:
                    updateSdcardStatus();
                    return;
                case 55:
                    // While paused, the battery display is emptied and its percentage hidden.
                    if (activityState == 3) {
                        if (batteryController != null) {
                            batteryController.setLevel(0);
                        }
                        batteryText.setVisibility(View.INVISIBLE);
                    }
                    return;
                case 56:
                    {
                        NotificationDialog checkDialog = new NotificationDialog();
                        checkDialog.setListener(new NotificationDialog.NotificationListener() {
                            @Override
                            public void onConfirm() {
                                startActivity(new Intent(H264Activity.this, HelpActivity.class));
                            }
                        });
                        checkDialog.setMessage(getResources().getString(R.string.need_check));
                        checkDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                        checkDialog.show(getSupportFragmentManager(), "notification");
                        return;
                    }
                case 57:
                    // Locks the controls: take-off is greyed and disabled, the slide hint is
                    // hidden and the lock icon is closed. The lock area is shown again when the
                    // top bar is visible.
                    landingImg.setImageResource(R.drawable.take_off_gray);
                    landingImg.setEnabled(false);
                    slideIcon.setVisibility(View.GONE);
                    lockImg.setImageResource(R.drawable.lock);
                    locked = true;
                    if (topLayout.getVisibility() == View.VISIBLE) {
                        lockImgLayout.setVisibility(View.VISIBLE);
                        lockLayout.setVisibility(View.VISIBLE);
                    }
                    return;
                case 58:
                    Logger.info("lock", "UNLOCK_CONTROL");
                    // Unlocks the controls and makes the take-off button usable.
                    locked = false;
                    landingImg.setEnabled(true);
                    landingImg.setImageResource(R.drawable.take_off);
                    lockImg.setImageResource(R.drawable.unlock);
                    return;
                case 64:
                    {
                        batteryView.setCharging(message.arg1 == 1);
                        return;
                    }
                case 65:
                    loginWebView.loadUrl(YouTubeUploader.authUrl);
                    loginWebView.loadUrl(YouTubeUploader.authUrl);
                    loginWebView.loadUrl(YouTubeUploader.authUrl);
                    return;
                case 66:
                    {
                        loginButton.performClick();
                        return;
                    }
                case 67:
                    setLayoutEnabled(true);
                    return;
                case 68:
                    // Shrinks the open panel to half height and hides the number choices, as at
                    // the end of a countdown.
                    delayImg.setImageDrawable(getResources().getDrawable(R.drawable.delayed_white));
                    delayBgView.setShape(true, delayWidth, delayHeight / 2);
                    LayoutUtils.setMargins(delayCaptureLayout, delayX, delayY, delayWidth, delayHeight / 2);
                    numberLayout.setVisibility(View.GONE);
                    return;
                case 69:
                    // arg1 must be 1, 2 or 3 to change the icon. arg2 1 chooses the white surround
                    // icon, and any other value the yellow one.
                    if (message.obj != null) {
                        ImageView imageView = (ImageView) message.obj;
                        if (message.arg1 == 1) {
                            imageView.setImageResource(message.arg2 == 1 ? R.drawable.surround_white
                                    : R.drawable.surround_yellow);
                            return;
                        }
                        if (message.arg1 == 2) {
                            imageView.setImageResource(message.arg2 == 1 ? R.drawable.surround_white
                                    : R.drawable.surround_yellow);
                            return;
                        }
                        if (message.arg1 == 3) {
                            imageView.setImageResource(message.arg2 == 1 ? R.drawable.surround_white
                                    : R.drawable.surround_yellow);
                            return;
                        }
                    }
                    return;
                case 70:
                    Logger.info("H264Activity", "MSG_CAMERA_TOUCH " + recordingSurround + recordingVideo);
                    // The panel only opens when no recording is running. It starts 10 px left of
                    // the surround button and spans that button, the emergency button and the
                    // first share button minus 20 px. For example, three 100 px buttons with
                    // surround at x 400 give x 390 and width 280. Message 124 closes it after 5 s.
                    if (!recordingSurround && !recordingVideo) {
                        captureLocked = true;
                        cameraImg.setImageResource(R.drawable.camera_select);
                        int left = surroundLayout.getLeft() - 10;
                        int top = topLayout.getBottom();
                        int height = centerLayout.getTop() - topLayout.getBottom();
                        int width = surroundLayout.getWidth() + emergencyLayout.getWidth()
                                + shareOneLayout.getWidth() - 20;
                        setCaptureTabs(false);
                        delayImg.setImageDrawable(getResources().getDrawable(R.drawable.delayed_white));
                        captureImg.setImageDrawable(getResources()
                                .getDrawable(R.drawable.continuous_shooting_white));
                        delayHeight = height;
                        delayWidth = width;
                        delayX = left;
                        delayY = top;
                        numberLayout.setVisibility(View.GONE);
                        delayBgView.setShape(true, delayWidth, delayHeight);
                        delayCaptureLayout.setVisibility(View.VISIBLE);
                        rootLayout.setVisibility(View.VISIBLE);
                        Logger.log("delayCaptureHeight:" + delayHeight + "  width:" + delayWidth);
                        LayoutUtils.setMargins(delayCaptureLayout, delayX, delayY, delayWidth, delayHeight / 2);
                        mainHandler.sendEmptyMessageDelayed(124, 5000L);
                    }
                    return;
                case 71:
                    // The common auto-hide target. Most interactions remove it and schedule it
                    // again 5 s later.
                    if (!keepLayoutVisible) {
                        setLayoutAnimation(false);
                    }
                    return;
                case 72:
                    // Decoded video is available, so the background turns black, the surface
                    // becomes visible and the action buttons are enabled.
                    if (surfaceView != null) {
                        Logger.warn("H264Activity", "onFrame" + surfaceView.getVisibility());
                        mainLayout.setBackgroundColor(Color.parseColor("#000000"));
                        surfaceView.setAlpha(1.0F);
                        setLayoutEnabled(true);
                        return;
                    }
                    Logger.warn("H264Activity", "onFrame null");
                    return;
                case 81:
                    // Messages 81 and 82 end a share over Wi-Fi. Both reset the buttons, close the
                    // progress dialog and rejoin the camera network.
                    Toast.makeText(instance, R.string.share_success, Toast.LENGTH_SHORT).show();
                    resetShareState();
                    reconnectWifi();
                    dismissShareProgress();
                    return;
                case 82:
                    Toast.makeText(instance, R.string.Connect_failed, Toast.LENGTH_SHORT).show();
                    resetShareState();
                    dismissShareProgress();
                    reconnectWifi();
                    return;
                case 85:
                    {
                        // Each failed sensor, when first reported while flying, vibrates, shows
                        // its own dialog, is marked abnormal so it only reports once, locks the
                        // controls and ends the flight state.
                        ResponseInfo info = (ResponseInfo) message.obj;
                        if (resumed) {
                            if (!baroAbnormal && !info.isBaroInitOk() && flying) {
                                vibrator.vibrate(vibrateAlert, -1);
                                notificationDialog = new NotificationDialog();
                                notificationDialog.setMessageResId(R.string.hardware_baro_abnormal_unable_to_fly);
                                notificationDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                                notificationDialog.show(getSupportFragmentManager(), "fix_type");
                                baroAbnormal = true;
                                lockControl();
                                flying = false;
                                instance.postVisibility(lockLayout, true);
                            }
                            if (!insAbnormal && !info.isInsInitOk() && flying) {
                                vibrator.vibrate(vibrateAlert, -1);
                                notificationDialog = new NotificationDialog();
                                notificationDialog.setMessageResId(R.string.hardware_acc_abnormal_unable_to_fly);
                                notificationDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                                notificationDialog.show(getSupportFragmentManager(), "fix_type");
                                insAbnormal = true;
                                lockControl();
                                flying = false;
                                instance.postVisibility(lockLayout, true);
                            }
                            if (!magAbnormal && !info.isMagInitOk() && flying) {
                                vibrator.vibrate(vibrateAlert, -1);
                                notificationDialog = new NotificationDialog();
                                notificationDialog.setMessageResId(R.string.hardware_mag_abnormal_unable_to_fly);
                                notificationDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                                notificationDialog.show(getSupportFragmentManager(), "fix_type");
                                magAbnormal = true;
                                lockControl();
                                flying = false;
                                instance.postVisibility(lockLayout, true);
                            }
                            if (!gpsAbnormal && !info.isGpsInitOk() && flying) {
                                vibrator.vibrate(vibrateAlert, -1);
                                notificationDialog = new NotificationDialog();
                                notificationDialog.setMessageResId(R.string.hardware_gps_abnormal_unable_to_fly);
                                notificationDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                                notificationDialog.show(getSupportFragmentManager(), "fix_type");
                                gpsAbnormal = true;
                                lockControl();
                                flying = false;
                                instance.postVisibility(lockLayout, true);
                                return;
                            }
                        }
                        return;
                    }
                case 86:
                    {
                        ResponseInfo info = (ResponseInfo) message.obj;
                        // When the 360 rotation ends, the surround flag is cleared and the
                        // recording is stopped through message 48.
                        if (!info.isRote360() && rote360Active) {
                            CommandSender.setSurround(false);
                            sendEmptyMessage(48);
                        }
                        rote360Active = info.isRote360();
                        // More than 7 satellites with quality above lowAltitude shows green and
                        // cancels the 150 s poor-accuracy timer. From 5 to 7 satellites shows
                        // yellow and starts that timer, unless the aircraft is flying indoors. 4
                        // or fewer shows no satellites, and below 3 the analyzing dialog may
                        // appear again.
                        if (satelliteCount > 7 && altitude > lowAltitude) {
                            starImg.setImageResource(R.drawable.satellite_green_new);
                            gpsWeak = false;
                            if (mainHandler.hasMessages(133)) {
                                mainHandler.removeMessages(133);
                            }
                            if (satelliteCount > 7 && altitude - lowAltitude > 5) {
                                gpsDialogShown = false;
                            }
                        } else if (satelliteCount > 4) {
                            if (appManager.isIndoorPattern() && armedState == 2) {
                                gpsWeak = false;
                                starImg.setImageResource(R.drawable.satellite_no);
                                if (mainHandler.hasMessages(133)) {
                                    mainHandler.removeMessages(133);
                                }
                            } else {
                                starImg.setImageResource(R.drawable.satellite_yellow_new);
                                gpsWeak = true;
                                if (!mainHandler.hasMessages(133)) {
                                    mainHandler.sendEmptyMessageDelayed(133, 150000L);
                                }
                                // The analyzing-GPS dialog only appears once per weak period, and
                                // only while armedState is not 2.
                                if (!gpsDialogShown && armedState != 2) {
                                    gpsDialogShown = true;
                                    gpsDialog = new NotificationDialog();
                                    gpsDialog.setMessageResId(R.string.analyzing_gps);
                                    gpsDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                                    gpsDialog.setListener(new NotificationDialog.NotificationListener() {
                                        @Override
                                        public void onConfirm() {
                                            if (gpsDialog != null) {
                                                gpsDialog.dismiss();
                                                gpsDialog = null;
                                            }
                                        }
                                    });
                                    gpsDialog.show(getSupportFragmentManager(), "fix_type");
                                }
                            }
                        } else {
                            gpsWeak = false;
                            starImg.setImageResource(R.drawable.satellite_no);
                            if (satelliteCount < 3) {
                                gpsDialogShown = false;
                            }
                        }
                        // On the change to disarmed, the per-flight warnings and peak are reset,
                        // flag 0 is sent, the controls are locked, indoor mode and the surround
                        // icons are reset, and a pending share is started through message 98.
                        if (info.getArmed() == 0 && armedState != 0) {
                            maxAltitude = 0;
                            altitudeStep1 = 0;
                            altitudeStep2 = 0;
                            distanceWarned = false;
                            readyToTakeOff = true;
                            flying = false;
                            comeOnHandled = false;
                            lowBatWarned = false;
                            tempWarned = false;
                            followMeUsed = false;
                            lowAltWarned1 = false;
                            CommandSender.setFlagAndSend(0, false);
                            lockControl();
                            takeOffListener.setLocked(false);
                            appManager.setIndoorPattern(false);
                            resetSurroundIcons();
                            appManager.setDataDisplay(true);
                            if (shareOneActive || shareTwoActive) {
                                mainHandler.sendEmptyMessage(98);
                            }
                        }
                        armedState = info.getArmed();
                        // Arming reported while locked unlocks the controls through message 58.
                        if (armedState == 2 && locked) {
                            mainHandler.sendEmptyMessage(58);
                        }
                        // The first take-off report while unlocked sets the flight state, hides
                        // the lock area, shows the landing button, updates the indoor icons and
                        // saves the mode as 1 for indoor or 2 for outdoor.
                        if (info.isTakeoff() && !locked && !flying) {
                            slideIcon.setVisibility(View.VISIBLE);
                            takeOffListener.setLocked(true);
                            flying = true;
                            currentOverWarned = false;
                            instance.readyToTakeOff = false;
                            landingImg.setImageResource(R.drawable.landing);
                            instance.postVisibility(lockLayout, false);
                            setSurroundIcons(appManager.isIndoorPattern());
                            distanceWarned = false;
                            CacheStore.setIndoor(H264Activity.this, appManager.isIndoorPattern() ? 1 : 2);
                        } else if (info.isLanded() && !locked) {
                            landingImg.setImageResource(R.drawable.take_off);
                            readyToTakeOff = true;
                            flying = false;
                            if (emergencyLanding && armedState == 0) {
                                comeOnHandled = false;
                                lowBatWarned = false;
                                tempWarned = false;
                                takeOffMode = -1;
                                emergencyLanding = false;
                                lockControl();
                            }
                            if (landingRequested && armedState == 0) {
                                comeOnHandled = false;
                                lowBatWarned = false;
                                tempWarned = false;
                                landingRequested = false;
                                lockControl();
                            }
                        }
                        statusReceived = true;
                        batteryText.setText(batteryPercent + "%");
                        starCountText.setText(String.valueOf(satelliteCount));
                        // The first status creates the battery controller. Later reports set the
                        // level and, when camera parameters exist, the charging display.
                        if (batteryController == null) {
                            batteryController = new BatteryController(H264Activity.this, batteryView);
                            batteryController.setLevel(batteryPercent);
                            batteryController.startBlinking();
                            return;
                        }
                        if (chargeState == 1) {
                            batteryView.setCharging(true);
                            batteryController.showCharged(batteryPercent);
                            batteryController.setLevel(batteryPercent);
                            postCharging(true);
                            return;
                        }
                        if (chargeState == 0) {
                            batteryController.setLevel(batteryPercent);
                            postCharging(false);
                            return;
                        }
                        batteryController.setLevel(batteryPercent);
                        return;
                    }
                case 87:
                    {
                        ResponseInfo info = (ResponseInfo) message.obj;
                        // Each warning below fires once per flight, behind its own flag. Too large
                        // a value here vibrates, saves mode 3, and while armed sends flag 3, the
                        // same flag emergencyStop sends.
                        if (!distanceWarned && info.getDistance() > maxDistance) {
                            distanceWarned = true;
                            vibrator.vibrate(vibrateAlert, -1);
                            CacheStore.setIndoor(instance, 3);
                            if (armedState == 2) {
                                CommandSender.setFlagAndSendTimed(3);
                                LoadingDialog.show(instance,
                                        getResources().getString(R.string.mag_lows_quality), 500);
                            } else {
                                LoadingDialog.show(instance,
                                        getResources().getString(R.string.mag_lows_quality), 500);
                            }
                        }
                        if (!appManager.isIndoorPattern() && info.getAltitude() < safeAltitude && !lowAltWarned2
                                && armedState == 2) {
                            vibrator.vibrate(vibrateShort, -1);
                            playSound(6, 0);
                            lowAltWarned2 = true;
                        }
                        // Drop warnings measure falls from the peak while the value is still above
                        // lowAltitude. For example, with peak 45 and lowAltitude 20, a value of 34
                        // drops 11 and gives the first double buzz (steps become 1), and 24 drops
                        // 21 and gives the second (steps become 2).
                        if (!appManager.isIndoorPattern() && maxAltitude - info.getAltitude() >= 10
                                && info.getAltitude() > lowAltitude && altitudeStep1 == 0
                                && altitudeStep2 == 0 && armedState == 2) {
                            vibrator.vibrate(vibrateDouble, -1);
                            altitudeStep1 = 1;
                            altitudeStep2 = 1;
                        }
                        if (!appManager.isIndoorPattern() && maxAltitude - info.getAltitude() >= 20
                                && info.getAltitude() > lowAltitude && altitudeStep1 == 1
                                && altitudeStep2 == 1 && armedState == 2) {
                            vibrator.vibrate(vibrateDouble, -1);
                            altitudeStep1 = 2;
                            altitudeStep2 = 2;
                        }
                        // Falling below lowAltitude while armed outdoors vibrates three times,
                        // plays the weak-signal clip and sends flag 3 once.
                        if (!appManager.isIndoorPattern() && info.getAltitude() < lowAltitude && !lowAltWarned1
                                && armedState == 2) {
                            vibrator.vibrate(vibrateTriple, -1);
                            playSound(6, 0);
                            lowAltWarned1 = true;
                            CommandSender.setFlagAndSendTimed(3);
                        }
                        if (info.isLowBat() && flying && !lowBatAlerted) {
                            vibrator.vibrate(vibrateAlert, -1);
                            lowBatAlerted = true;
                            // The looping low-battery clip only plays indoors or after follow-me
                            // was used this flight.
                            if (appManager.isIndoorPattern() || followMeUsed) {
                                lowBatSoundId = playSound(5, 2);
                            }
                        }
                        // This alert and the temperature alert return early, so a single report
                        // sounds at most one of them and skips the over-current check in that
                        // pass.
                        if (info.isLowBat() && info.isComeOn() && flying && !lowBatWarned
                                && !followMeUsed) {
                            lowBatWarned = true;
                            vibrator.vibrate(vibrateAlert, -1);
                            playSound(2, 2);
                            return;
                        }
                        if (info.isTempOver() && flying && !tempWarned) {
                            tempWarned = true;
                            vibrator.vibrate(vibrateAlert, -1);
                            playSound(3, 2);
                            return;
                        }
                        // Over-current during flight locks the controls, saves mode 3 and shows
                        // its dialog once per flight.
                        if (info.isCurrOver() && !currentOverWarned && flying) {
                            currentOverWarned = true;
                            lockControl();
                            CacheStore.setIndoor(appContext, 3);
                            vibrator.vibrate(vibrateAlert, -1);
                            NotificationDialog currentDialog = new NotificationDialog();
                            currentDialog.setMessageResId(R.string.curr_over);
                            currentDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                            currentDialog.show(getSupportFragmentManager(), "fix_type");
                        }
                        return;
                    }
                case 88:
                    ((ImageView) message.obj).setEnabled(message.arg1 == 1);
                    return;
                case 89:
                    {
                        // Shares the last capture when the last path contains "jpg", the last
                        // recording when it contains "mp4", and otherwise opens the share with no
                        // stream.
                        Uri uri = null;
                        if (lastMediaPath != null && lastMediaPath.contains("jpg")) {
                            Logger.debug("Sharepicpath", capturePath);
                            uri = Uri.parse("file://" + capturePath);
                        } else if (lastMediaPath != null && lastMediaPath.contains("mp4")) {
                            uri = Uri.parse("file://" + recordPath);
                            Logger.debug("Sharepicpath", recordPath);
                        }
                        String title = CacheStore.getTextTitle(H264Activity.this);
                        Intent intent = new PlusShare.Builder(H264Activity.this).setType("video/*, image/*")
                                .setStream(uri).setText(title).getIntent();
                        startActivityForResult(intent, shareRequestCode);
                        return;
                    }
                case 96:
                    reconnectWifi();
                    resetShareState();
                    Toast.makeText(H264Activity.this,
                            getResources().getText(R.string.install_google_plus),
                            Toast.LENGTH_SHORT).show();
                    return;
                case 97:
                    // Stops a running recording. stopRecording then posts this message again, and
                    // with nothing recording, a disarmed aircraft goes on to message 98.
                    if (!recordingVideo && !recordingSurround || recordRoot.getVisibility() != View.VISIBLE) {
                        if (armedState == 0) {
                            mainHandler.sendEmptyMessage(98);
                        }
                        return;
                    }
                    stopRecording();
                    return;
                case 98:
                    Logger.debug("H264Activity", "MSG_POWER_DRIVEN_STOP");
                    // Share state 1 shows the finished-share dialog for the last file. Otherwise
                    // the phone moves to mobile data and the Wi-Fi reconnect check waits.
                    if (CacheStore.getShareState(H264Activity.this) == 1) {
                        showShareDialog(true, lastMediaPath);
                        return;
                    }
                    shareNetwork();
                    waitingNetwork = true;
                    return;
                case 105:
                    LayoutUtils.setMargins(thumbnailLayout, 0, 0, 0, 0);
                    return;
                case 106:
                    // The firmware file was uploaded, so the camera is told to update to the
                    // bundled version. Its reply comes back as message 113 or 115.
                    sendCommand(CommandCodes.CommandType.CMD_REQ_FIRMWARE_UPDATE.ordinal(), firmwareVersion);
                    Logger.debug("H264Activity", "MSG_UPDATA_START");
                    return;
                case 112:
                    // Reads the charge state from the camera parameters. The first call only
                    // creates the battery controller, and later calls show charging (1) or not
                    // charging (0).
                    if (appManager.getCameraInfo() != null) {
                        chargeState = appManager.getCameraInfo().getCharge();
                        if (batteryController == null) {
                            batteryController = new BatteryController(H264Activity.this, batteryView);
                            batteryController.startBlinking();
                            return;
                        }
                        if (chargeState == 1) {
                            batteryView.setCharging(true);
                            batteryController.showCharged(batteryPercent);
                            postCharging(true);
                            return;
                        }
                        if (chargeState == 0) {
                            postCharging(false);
                            return;
                        }
                    }
                    return;
                case 113:
                    // These three cases update the update dialog's text: success and failure add a
                    // confirm button, progress does not.
                    textDialog.setDisplayedText(getResources().getString(R.string.update_success));
                    textDialog.showConfirm();
                    Logger.debug("H264Activity", "MSG_UPDATA_SUCCESS");
                    return;
                case 114:
                    Logger.debug("H264Activity", "MSG_UPDATA_PROGRESS");
                    textDialog.setDisplayedText(getResources().getString(R.string.update_ing));
                    return;
                case 115:
                    Logger.debug("H264Activity", "MSG_UPDATA_FAIL");
                    if (textDialog != null) {
                        textDialog.setDisplayedText(getResources().getString(R.string.update_fail));
                        textDialog.showConfirm();
                    }
                    return;
                case 116:
                    // Reached after the emergency button has been held for 1 s while unlocked.
                    CommandSender.setFlagAndSendTimed(1);
                    return;
                case 117:
                    // Ends the 1-second window in which updateHeading sends the declination.
                    connectedDeclinationChanged = false;
                    return;
                case 118:
                    vibrator.vibrate(vibrateShort, -1);
                    return;
                case 119:
                    Logger.debug("H264Activity", "MSG_ONE_PIC");
                    // A single shot started after the delay countdown, with the same steps as a
                    // tap on the camera button.
                    if (isPreviewing() && recordRoot.getVisibility() != View.VISIBLE) {
                        setLayoutEnabled(false);
                        capturePath = MediaFileUtil.createMediaPath(true, H264Activity.this);
                        captureThread = new CaptureThread(capturePath);
                        captureThread.start();
                        takingPicture = true;
                        sendCommand(CommandCodes.CommandType.CMD_REQ_VID_ENC_CAPTURE.ordinal(), 1, 0);
                        cameraLayout.setClickable(false);
                    }
                    return;
                case 120:
                    startBurstCapture(3);
                    return;
                case 121:
                    startBurstCapture(5);
                    return;
                case 122:
                    startBurstCapture(10);
                    return;
                case 123:
                    startBurstCapture(15);
                    return;
                case 124:
                    hideDelayCapture();
                    return;
                case 125:
                    // Ends the one-second find-me pulse and sends a frame without it.
                    appManager.setFindMe(false);
                    findMeImg.setImageResource(R.drawable.find_me);
                    CommandSender.sendFrameAsync();
                    return;
                case 126:
                    {
                        String ssid = CacheStore.getWifiSsid(instance);
                        Logger.debug("runnable", "" + wifiHelper.isWifiEnabled());
                        // After the camera link drops, its saved network is forgotten, and the
                        // reconnect check, when checkPendingWifi prepared one, runs 3.5 seconds later.
                        if (wifiHelper.isWifiEnabled()) {
                            wifiHelper.removeNetwork(ssid);
                            wifiHelper.refresh();
                        }
                        if (checkRunnable != null) {
                            mainHandler.postDelayed(checkRunnable, 3500L);
                        }
                        Logger.debug("runnable", "\u56fe\u4f20\u65ad\u5f00");
                        return;
                    }
                case 127:
                    // Ends a share that went over mobile data: arg1 1 means success, 2 failure.
                    // Wi-Fi was already turned back on in onStatusChanged.
                    if (message.arg1 == 1) {
                        Toast.makeText(instance, R.string.share_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(instance, R.string.Connect_failed, Toast.LENGTH_SHORT).show();
                    }
                    resetShareState();
                    dismissShareProgress();
                    return;
                case 128:
                    {
                        // Runs once a second from tickThread. It reads and resets the decoder
                        // count and cancels the decode watchdog once frames are decoded. For
                        // example, 30 received and 28 decoded frames show receiveFPS 30 and
                        // showFPS 28.
                        decodedFps = 0;
                        if (videoDecoder != null) {
                            decodedFps = videoDecoder.getDecodedCount();
                            videoDecoder.resetDecodedCount();
                        }
                        if (decodedFps > 0 && mainHandler.hasMessages(136)) {
                            mainHandler.removeMessages(136);
                        }
                        fpsText.setText("receiveFPS:" + frameCount + " ;\n   showFPS:"
                                + decodedFps + ";\n data:" + bytesReceived / 1024L + "k/s ; countData:"
                                + totalBytes / 1024L / 1024.0F + "M;\nGPSQuality:" + altitude
                                + ";\nmagQuality:" + distance + ";\nGPSnum:" + satelliteCount + ";\nbat:"
                                + batteryVoltage);
                        satelliteText.setText(getResources()
                                .getString(R.string.gps) + ":" + satelliteCount);
                        qualityText.setText(getResources()
                                .getString(R.string.quality) + ":" + altitude);
                        magText.setText(getResources()
                                .getString(R.string.mag) + ":" + distance);
                        // Clearing these two counters makes the overlay and the frameCount gates
                        // per-second values.
                        frameCount = 0;
                        bytesReceived = 0L;
                        return;
                    }
                case 129:
                    stopRecordImg.setEnabled(true);
                    return;
                case 130:
                    {
                        // The debug log is cleared after 1000 lines and scrolled so that its last
                        // line stays in view.
                        if (latText.getLineCount() > 1000) {
                            latText.setText("");
                        }
                        latText.append(message.arg2 == 1 ? "I" : "P\u5e27:" + message.arg1 + "\n");
                        int textHeight = latText.getLineCount() * latText.getLineHeight();
                        if (textHeight > latText.getHeight()) {
                            latText.scrollTo(0, textHeight - latText.getHeight());
                        }
                        return;
                    }
                case 131:
                    {
                        if (latText.getLineCount() > 1000) {
                            latText.setText("");
                        }
                        latText.append("\u6570\u636e\u7a7a\u4e86\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\n");
                        int textHeight = latText.getLineCount() * latText.getLineHeight();
                        if (textHeight > latText.getHeight()) {
                            latText.scrollTo(0, textHeight - latText.getHeight());
                        }
                        return;
                    }
                case 132:
                    // arg1 0 hides the satellite icon and any other value shows it, as posted by
                    // the blink thread.
                    if (message.arg1 == 0) {
                        starImg.setVisibility(View.INVISIBLE);
                        return;
                    }
                    starImg.setVisibility(View.VISIBLE);
                    return;
                case 133:
                    // After 150 s of weak GPS, the accuracy warning appears only while resumed and
                    // not in armedState 2.
                    if (resumed && armedState != 2) {
                        NotificationDialog accuracyDialog = new NotificationDialog();
                        accuracyDialog.setMessageResId(R.string.poor_GPS_accuracy);
                        accuracyDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                        accuracyDialog.show(getSupportFragmentManager(), "fix_type");
                    }
                    return;
                case 134:
                    // Toggles the debug overlay after the two-area hold.
                    if (fpsText.getVisibility() != View.VISIBLE) {
                        fpsText.setVisibility(View.VISIBLE);
                        return;
                    }
                    fpsText.setVisibility(View.GONE);
                    return;
                case 135:
                    vibrator.vibrate(vibrateDouble, -1);
                    return;
                case 136:
                    // Nothing decoded for a while: restart the preview.
                    if (decodedFps == 0 && resumed) {
                        stopPreview();
                        startPreview();
                    }
                    return;
                case 137:
                    {
                        // A decode error runs the watchdog at once instead of waiting. It still
                        // only restarts the preview when nothing was decoded in the last tick.
                        if (mainHandler.hasMessages(136)) {
                            mainHandler.removeMessages(136);
                        }
                        mainHandler.sendEmptyMessage(136);
                        return;
                    }
                case 138:
                    Toast.makeText(H264Activity.this, "wifi Rssi:" + message.arg1, Toast.LENGTH_SHORT).show();
                    return;
                default:
                    return;
            }
            // Both link failures end here. While flying and resumed, the phone vibrates, plays the
            // weak-connection clip three times and sends flag 0 with true.
            if (flying && resumed) {
                Logger.debug("H264Activity", "MSG_UDP_FAIL_RECEIVE \u98de\u63a7\u65ad\u5f00\u8fde\u63a5");
                vibrator.vibrate(vibrateAlert, -1);
                playSound(4, 2);
                CommandSender.setFlagAndSend(0, true);
            }
        }
    }

    /**
     * Takes one snapshot from the stream into its path and reports the result as message 17. It
     * reads and writes the shared capture timing fields.
     */
    class CaptureThread extends Thread {
        private String path;

        public CaptureThread(String path) {
            this.path = path;
        }

        @Override
        public void run() {
            Logger.warn("H264Activity", "MSG_TAKE_PICTURE");
            try {
                // Keeps burst shots at least 900 ms apart.
                if (captureRemaining > 0) {
                    // elapsed is how long the previous takePictrue call lasted. For example, 300
                    // ms leads to a 600 ms sleep before this shot. The first shot of a run has
                    // both times at 0, so it does not wait.
                    long elapsed = captureEndTime - captureStartTime;
                    Logger.debug("H264Activity", "TIME=" + elapsed);
                    if (elapsed > 0L && elapsed < 900L) {
                        sleep(900L - elapsed);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            captureStartTime = System.currentTimeMillis();
            Message message = mainHandler.obtainMessage();
            message.what = 17;
            // Live555Handler.takePictrue returns 0 on success. Message 17 treats any other value
            // as a failure and deletes the file.
            message.arg1 = Live555Handler.takePictrue(path);
            captureEndTime = System.currentTimeMillis();
            Logger.warn("H264Activity", "MSG_TAKE_PICTURE result:" + message.arg1);
            mainHandler.sendMessage(message);
            path = null;
        }
    }

    /**
     * Keeps retrying the camera link and sends the first command once the window has focus. It
     * stops after a successful send, after handing off to message 4, or when it is interrupted
     * during a sleep.
     */
    public class InitDialogThread extends Thread {
        private boolean running = true;
        /**
         * True when started from startInitDialog, so the thread requests the system parameters.
         * False would hand off straight to message 4.
         */
        private boolean requestParams;

        public InitDialogThread(boolean requestParams) {
            this.requestParams = requestParams;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            while (running) {
                // Without a connection, it retries once a second.
                if (!tcpControl.connect()) {
                    Logger.info("H264Activity",
                            "Thread is alive! isConnectSocket activityState:" + activityState);
                    try {
                        Thread.sleep(1000L);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        running = false;
                    }
                } else {
                    Logger.info("H264Activity", "Thread is alive! activityState:" + activityState);
                    // Only sends when the window has focus, polling every 50 ms otherwise. A
                    // failed send posts message 1 and loops back to connect and try again.
                    if (activityState == 1) {
                        Logger.info("H264Activity", "Thread is alive!");
                        if (requestParams) {
                            Logger.info("H264Activity", "Thread is alive!isInit");
                            String command = CommandBuilder.buildCommand(CommandCodes.CommandType.CMD_REQ_SYS_PARAM_GET.ordinal(),
                                    -1);
                            if (tcpControl.sendCommand(command)) {
                                mainHandler.sendEmptyMessage(0);
                                running = false;
                                continue;
                            }
                            mainHandler.sendEmptyMessage(1);
                            continue;
                        }
                        Logger.info("H264Activity", "Thread is alive!noInit");
                        mainHandler.sendEmptyMessageDelayed(4, 500L);
                        running = false;
                        continue;
                    }
                    Logger.info("H264Activity", "Thread is alive! ACTIVITY_FOCUS_TRUE");
                    try {
                        Thread.sleep(50L);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        running = false;
                    }
                }
                // Reached only after an interrupt during a sleep, which has already cleared
                // running.
                break;
            }
        }
    }
}
