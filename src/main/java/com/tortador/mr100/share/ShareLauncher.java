/*
 * Opens TwitterShareActivity for a result from the given activity. No extras are passed, so the
 * opened screen must find the picture path by itself.
 */
package com.tortador.mr100.share;

import android.app.Activity;
import android.content.Intent;

import com.tortador.mr100.app.H264Activity;
import com.tortador.mr100.app.TwitterShareActivity;

/**
 * Starts the Twitter share of the last picture. TwitterShareActivity posts the picture that the
 * main screen stored as the share path; its result returns to the main screen under the share
 * request code.
 */
public class ShareLauncher {
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, TwitterShareActivity.class);
        activity.startActivityForResult(intent, H264Activity.shareRequestCode);
    }
}
