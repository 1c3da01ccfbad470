/*
 * Hands the current share to the installed Instagram app through an ACTION_SEND intent: a video
 * path from PathHolder when H264Activity.isVideoShare is set, otherwise the newest picture in
 * PictureQueue. Without the app, H264Activity.resetShareButtons and reconnectWifi are called and a
 * toast is shown.
 */
package com.tornerio.share2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.tortador.mr100.app.H264Activity;
import com.tortador.mr100.util.Logger;
import com.tornerio.accounts.PathHolder;
import com.tornerio.accounts.PictureQueue;

import java.io.File;
import java.util.List;

/**
 * Instagram分享操作
 */

public class InstagramShare {


    public static void shareToInstagram() {
        if (isInstalled()) {
            if (H264Activity.isVideoShare) {
                String path = PathHolder.getPath();
                // The flag is cleared before sending, so the next share counts as a picture unless
                // it is set again.
                H264Activity.isVideoShare = false;
                sendToInstagram("video/*", path);
            } else {
                List<String> pictures = PictureQueue.getPictures();
                // Takes the last, newest entry; the queue must not be empty, or get(-1) throws.
                sendToInstagram("image/*", pictures.get(pictures.size() - 1));
            }
            H264Activity.instagramLaunched = true;
        } else {
            H264Activity.resetShareButtons();
            H264Activity.reconnectWifi();
            Toast.makeText(H264Activity.instance, "Instagram应用未安装", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isInstalled() {
        boolean installed = false;
        try {
            H264Activity.instance.getPackageManager().getApplicationInfo("com.instagram.android", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static void sendToInstagram(String type, String path) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType(type);
        // A file Uri of the path goes in EXTRA_STREAM, and setPackage limits delivery to
        // Instagram.
        Uri streamUri = Uri.fromFile(new File(path));
        shareIntent.setPackage("com.instagram.android");
        shareIntent.putExtra(Intent.EXTRA_STREAM, streamUri);
        H264Activity.instance.startActivity(shareIntent);
        Logger.debug("tast", "Instagram分享开始");
    }
}
