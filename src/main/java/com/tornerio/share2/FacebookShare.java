/*
 * Uploads a photo or a video to the current Facebook account through Graph API POST requests that
 * run asynchronously. Callbacks write diagnostic records to a log file through
 * FileHelper.appendLog (video ones only on error). The reporting callback clears
 * ShareState.active, stores the outcome in shareSucceeded and passes it to the StatusListener with
 * status 0. Photo shares are batched: the static shareCount counts callbacks against
 * PictureQueue.size and only the last one reports, while each video completion reports at once.
 */
package com.tornerio.share2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.tortador.mr100.share.ShareState;
import com.tortador.mr100.tcp.StatusListener;
import com.tortador.mr100.util.Logger;
import com.tornerio.accounts.PictureQueue;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Facebook分享功能
 */

public class FacebookShare {

    /**
     * Timestamp pattern that starts each log record.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Photo callbacks completed in the current batch; reset to 0 when the batch's last callback
     * reports.
     */
    static int shareCount = 0;
    /**
     * Outcome of the most recently reported share: true only when that response had no error.
     */
    public static boolean shareSucceeded = false;

    /**
     * 分享图片
     */
    public static void sharePhoto(final StatusListener listener, String path, String title) {

        Logger.log("开始执行");

        // The picture is decoded to a Bitmap and its upload bytes come from
        // BitmapEncoder.toPngBytes, not from the file directly.
        Bitmap bitmap = BitmapFactory.decodeFile(path);

        Bundle params = new Bundle();

        byte[] data = BitmapEncoder.toPngBytes(bitmap, true);
        params.putByteArray("baidu.png", data);
        params.putString("contentType", "photo/quicktime");
        params.putString("title", "");
        // The caller's title becomes the photo's message; title itself is sent empty.
        params.putString("message", title);
        // Posts to the me/photos edge with the current access token; executeAsync returns at once,
        // so the log line after it runs before this callback does.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "me/photos", params, HttpMethod.POST, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // Each record holds the completion time and the word picture, then the token,
                // response, error, raw body and connection, and ends with a dashed separator.
                Date date = new Date(Calendar.getInstance().getTimeInMillis());
                StringBuilder sb = new StringBuilder();
                String curTime = dateFormat.format(date);
                sb.append(curTime + "  picture" + "\n");


                Logger.debug("facebook", "accessToken:" + AccessToken.getCurrentAccessToken());
                sb.append("accessToken:" + AccessToken.getCurrentAccessToken() + "\n\n");

                Logger.debug("facebook", "response=" + response.toString());
                sb.append("response=" + response.toString() + "\n\n");
                Logger.debug("facebook", "error=" + response.getError());
                sb.append("error=" + response.getError() + "\n\n");

                Logger.debug("facebook", "RawResponse=" + response.getRawResponse());
                sb.append("RawResponse=" + response.getRawResponse() + "\n\n");
                Logger.debug("facebook", "Connection=" + response.getConnection());
                sb.append("Connection=" + response.getConnection() + "\n\n");
                sb.append("-----------------------------" + "\n");

                // Every photo response is appended to Test/log.txt on external storage, with the
                // access token as AccessToken prints it: the token itself removed.
                FileHelper.appendLog(sb.toString(),
                        Environment.getExternalStorageDirectory() + "/Test/", "log.txt");

                shareCount++;
                Logger.debug("facebook", "index=" + shareCount + " PictureQueue.size()=" + PictureQueue.size());
                // Only the callback that brings the count up to the queue size clears the sharing flag
                // and notifies the listener. With three queued pictures, the first two callbacks
                // only log. Success is judged by the last response alone. The queue size is read
                // now, so changing the queue mid-batch moves the finish point.
                if (shareCount == PictureQueue.size()) {
                    // Cleared only here, so the sharing flag stays set until the whole batch has
                    // answered.
                    ShareState.active = false;
                    if (response.getError() == null) {
                        shareSucceeded = true;
                    } else {
                        shareSucceeded = false;
                    }
                    shareCount = 0;

                    if (listener != null) {
                        listener.onStatusChanged(0, shareSucceeded);
                        Log.e("SHARE_ONE_FACEBOOK", "0");
                    }

                }

            }
        }).executeAsync();
        Logger.log("开始执行...");
    }

    /**
     * 分享视频
     */
    public static void shareVideo(final StatusListener listener, String filePath, String title) {

        Logger.log("开始执行");
        Bundle params = new Bundle();


        // If reading fails, data stays an empty array and the request is still sent with no video
        // bytes.
        byte[] data = new byte[0];
        try {

            data = FileUtils.readFileBytes(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        params.putByteArray("test.mp4", data);
        params.putString("contentType", "video/quicktime");
        params.putString("title", "");
        // For video the caller's title goes into description.
        params.putString("description", title);

        new GraphRequest(AccessToken.getCurrentAccessToken(), "me/videos", params, HttpMethod.POST, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // Unlike photos, a video response is written to file only when it carries an
                // error, and to a fixed /sdcard/Test/ path instead of the external storage
                // directory.
                if (response.getError() != null) {
                    Date date = new Date(Calendar.getInstance().getTimeInMillis());
                    StringBuilder sb = new StringBuilder();
                    String curTime = dateFormat.format(date);
                    sb.append(curTime + "  video" + "\n");


                    Logger.debug("facebook", "accessToken:" + AccessToken.getCurrentAccessToken());
                    sb.append("accessToken:" + AccessToken.getCurrentAccessToken() + "\n\n");

                    Logger.debug("facebook", "response=" + response.toString());
                    sb.append("response=" + response.toString() + "\n\n");
                    Logger.debug("facebook", "error=" + response.getError());
                    sb.append("error=" + response.getError() + "\n\n");

                    Logger.debug("facebook", "RawResponse=" + response.getRawResponse());
                    sb.append("RawResponse=" + response.getRawResponse() + "\n\n");
                    Logger.debug("facebook", "Connection=" + response.getConnection());
                    sb.append("Connection=" + response.getConnection() + "\n\n");
                    sb.append("-----------------------------" + "\n");

                    FileHelper.appendLog(sb.toString(), "/sdcard/Test/", "log.txt");
                }

                // Every video response goes to the debug log, error or not.
                Logger.debug("sharestate", response.toString());
                // Every video completion clears the sharing flag and notifies the listener; there is no
                // batch count.
                ShareState.active = false;
                if (response.getError() == null) {
                    shareSucceeded = true;
                } else {
                    shareSucceeded = false;
                }
                if (listener != null) {
                    listener.onStatusChanged(0, shareSucceeded);
                    Log.e("SHARE_ONE_YOUTUBE", "2");
                }


            }
        }).executeAsync();
        Logger.log("开始执行...");

    }
}
