/*
 * Shows a help menu whose rows each open another screen, a document, a dialog or a web page, and
 * runs an app update check from the about dialog. onClick dispatches on the clicked row's id. The
 * about dialog's confirm button starts checkForUpdate and shows a waiting dialog, and the checker
 * later answers through onResult. The resumed flag, kept by onResume and onPause, decides whether
 * onResult shows its dialog at once or parks the answer in pendingResult for onResume to replay.
 * The activity registers itself with AppManager on create and removes itself on destroy.
 */
package com.tortador.mr100.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;
import com.tortador.mr100.tcp.TcpControl;
import com.tortador.mr100.util.StringUtil;
import com.tornerio.dialog.ContactDialog;
import com.tornerio.dialog.ExitDialog;
import com.tornerio.dialog.NotificationDialog;

import control.VersionChecker;

/**
 * Listens to its own rows' clicks, and receives the version check answer because it passes itself
 * to VersionChecker as the ResultCallback.
 */
public class HelpActivity extends FragmentActivity implements View.OnClickListener, VersionChecker.ResultCallback{

    private AppManager appManager;

    private TcpControl connection;

    private LinearLayout backLayout;

    private LinearLayout quickUseLayout; //快速启用

    private LinearLayout noviceGuideLayout; //新手引导

    private LinearLayout productManualLayout; //产品说明书

    private LinearLayout geomagneticLayout; //地磁校准

    private LinearLayout startUpLayout;

    private LinearLayout findMeLayout;

    private LinearLayout contactUsLayout;

    private LinearLayout htmlLayout;

    private LinearLayout aboutLayout;

    private String heightExtra;

    /**
     * Address that openWebsite hands to an ACTION_VIEW intent.
     */
    private String websiteUrl = "http://www.website.example";

    private boolean enabled = true;

    /**
     * Waiting dialog shown while a version check runs; onResult dismisses it when the answer
     * arrives.
     */
    private NotificationDialog updateDialog;
    /**
     * True from onResume until onPause; onResult shows dialogs only while it holds.
     */
    private boolean resumed;
    /** A check's result that came while the screen was away, shown on its return. */
    private Boolean pendingResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        appManager = AppManager.getInstance();
        // Paired with removeActivity in onDestroy, so AppManager knows of this screen only while
        // it exists.
        appManager.addActivity(this);
        connection = TcpControl.getInstance(this);

        initViews();

    }

    /**
     * Looks up each menu row and routes its clicks to onClick. Also reads the optional "height"
     * string extra, which is null when the starting intent has none.
     */
    public void initViews() {

        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);

        quickUseLayout = (LinearLayout) findViewById(R.id.quick_use_layout);
        quickUseLayout.setOnClickListener(this);

        noviceGuideLayout = (LinearLayout) findViewById(R.id.novice_guide_layout);
        noviceGuideLayout.setOnClickListener(this);

        productManualLayout = (LinearLayout) findViewById(R.id.product_manual_layout);
        productManualLayout.setOnClickListener(this);

        geomagneticLayout = (LinearLayout) findViewById(R.id.geomagnetic_layout);
        geomagneticLayout.setOnClickListener(this);

        startUpLayout = (LinearLayout) findViewById(R.id.start_up_layout);
        startUpLayout.setOnClickListener(this);

        findMeLayout = (LinearLayout) findViewById(R.id.find_me_layout);
        findMeLayout.setOnClickListener(this);

        contactUsLayout = (LinearLayout) findViewById(R.id.contact_us_layout);
        contactUsLayout.setOnClickListener(this);

        htmlLayout = (LinearLayout) findViewById(R.id.html_layout);
        htmlLayout.setOnClickListener(this);

        aboutLayout = (LinearLayout) findViewById(R.id.about_layout);
        aboutLayout.setOnClickListener(this);

        heightExtra = getIntent().getStringExtra("height");

    }

    /**
     * Hands the address to whatever app handles ACTION_VIEW for it. startActivity throws
     * ActivityNotFoundException if no installed app can handle the intent.
     */
    public void openWebsite() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(websiteUrl));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Each row id maps to one action. The document rows all open ShowPDFActivity and differ
        // only in the "content" extra; for example, the manual row passes "manual" and the find-me
        // row passes "prop_replace".
        switch (v.getId()) {
            case R.id.back_layout:
                onBackPressed();
                break;
            case R.id.quick_use_layout:
                Intent quickIntent = new Intent(HelpActivity.this, ShowPDFActivity.class);
                quickIntent.putExtra("content", "quick_use");
                startActivity(quickIntent);
                break;
            case R.id.start_up_layout:
                Intent startIntent = new Intent(HelpActivity.this, ShowPDFActivity.class);
                startIntent.putExtra("content", "start_up");
                startActivity(startIntent);
                break;
            case R.id.product_manual_layout:
                Intent manualIntent = new Intent(HelpActivity.this, ShowPDFActivity.class);
                manualIntent.putExtra("content", "manual");
                startActivity(manualIntent);
                break;
            case R.id.novice_guide_layout:
                Intent guideIntent = new Intent(HelpActivity.this, GuideActivity.class);
                guideIntent.putExtra("setup_novice_guide_isFirst", false);
                startActivity(guideIntent);
                break;
            case R.id.geomagnetic_layout:
                Intent intentVideo = new Intent(HelpActivity.this, CalibrationVideoActivity.class);
                startActivity(intentVideo);
                break;
            case R.id.find_me_layout:
                Intent propReplaceIntent = new Intent(HelpActivity.this, ShowPDFActivity.class);
                propReplaceIntent.putExtra("content", "prop_replace");
                startActivity(propReplaceIntent);
                break;
            case R.id.contact_us_layout:
                final ContactDialog contactDialog = new ContactDialog();
                contactDialog.setTitle(getResources().getString(R.string.level));
                contactDialog.setStyle(android.support.v4.app.DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                contactDialog.setListener(new ContactDialog.ContactListener() {
                    @Override
                    public void onPhoneClick() {
                        // ACTION_DIAL only fills the number into the dialer; the user still places
                        // the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + "5550100100"));
                        startActivity(intent);

                    }

                    @Override
                    public void onEmailClick() {
                        // ACTION_SENDTO with a mailto URI limits the choice to mail apps and
                        // presets the recipient.
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:support@mail.example"));
                        startActivity(intent);
                    }
                });
                contactDialog.show(getSupportFragmentManager(), "fix_type");
                break;
            case R.id.html_layout:
                openWebsite();
                break;
            case R.id.about_layout:
                // The firmware version comes from the camera info when AppManager holds one.
                // Otherwise the literal text "null" is shown after the firmware label.
                String version = null;
                if (appManager.getCameraInfo() != null) {
                    version = appManager.getCameraInfo().getVersion();
                } else
                    version = "null";
                final ExitDialog exitDialog = new ExitDialog();
                exitDialog.setTitle("sky viewer");
                String message = getResources().getString(R.string.app_version) + ":" + StringUtil.getVersionName(this) + " , " + getResources().getString(R.string.firmware_version) + ":" + version;
                exitDialog.setMessage(message);
                exitDialog.setConfirmText(getResources().getString(R.string.update));
                exitDialog.setConfirmListener(new ExitDialog.ExitListener() {
                    @Override
                    public void onConfirm() {
                      // Starts the asynchronous check first, then shows the waiting dialog that
                      // onResult dismisses when the answer comes back.
                      checkForUpdate();
                        updateDialog = new NotificationDialog();
                        updateDialog.setMessageResId(R.string.app_update_wait);
                        updateDialog.setStyle(android.support.v4.app.DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                        updateDialog.show(getSupportFragmentManager(), "fix_type");
                    }
                });
                exitDialog.setStyle(android.support.v4.app.DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                exitDialog.show(getSupportFragmentManager(), "fix_type");
                break;
        }
    }

    /**
     * Builds the store page URL from this app's package name and reads the installed versionName.
     * It then runs VersionChecker with this activity as its callback. If the package lookup fails,
     * the exception is only printed and this call starts no check.
     */
    private void checkForUpdate(){
        try {
            String packageName = getPackageName();
            String url = "https://play.google.com/store/apps/details?id="+packageName;
            String versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
            new VersionChecker(this, versionName, this).execute(url);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(boolean updated){
        // Dialog fragments are shown only while the screen is resumed. Otherwise the answer is
        // kept in pendingResult and replayed by onResume.
        if(resumed) {
            updateDialog.dismiss();

            if(updated){
                ExitDialog exitDialog = new ExitDialog();
                exitDialog.setConfirmListener(new ExitDialog.ExitListener() {
                    @Override
                    public void onConfirm() {
                        String packageName = getPackageName();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
                        startActivity(intent);
                    }
                });
                exitDialog.setMessage(getResources().getString(R.string.app_update_tips));
                exitDialog.setStyle(android.support.v4.app.DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                exitDialog.setConfirmText(getResources().getString(R.string.update));
                exitDialog.show(getSupportFragmentManager(), "fix_type");
            }else {
                NotificationDialog notificationDialog = new NotificationDialog();
                notificationDialog.setMessage(getResources().getString(R.string.app_update_result));
                notificationDialog.setStyle(android.support.v4.app.DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
                notificationDialog.show(getSupportFragmentManager(), "fix_type");
            }
        } else {
            // Only the latest answer is kept: a second result before resuming overwrites the
            // first.
            pendingResult = updated;
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // From here until onResume, results that arrive are parked instead of shown.
        resumed = false;
    }

    @Override
    protected void onResume(){
        super.onResume();
        resumed = true;
        // pendingResult is cleared before onResult runs. Because resumed is already true, the
        // replayed answer is shown once and not parked again.
        if (pendingResult != null) {
            boolean updated = pendingResult;
            pendingResult = null;
            onResult(updated);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        appManager.removeActivity(this);
    }
}
