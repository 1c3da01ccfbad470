/*
 * Plays one local video file in a VideoView with the system MediaController and keeps the screen
 * on. Playback pauses in onPause and resumes from the saved position in onResume. The screen
 * registers with AppManager so exitApp can finish it, and unregisters in onDestroy.
 */
package com.tortador.mr100.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;

import java.io.File;

/**
 * 播放相册里的视频: plays the mp4 named by the "path" extra, with play/pause and seek controls.
 * Back returns to the gallery.
 */
public class PlayMp4Activity extends Activity {

    private VideoView videoView;
    private int seekPosition = 0; // 保存播放位置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_show_video);

        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        // The path extra must be set: a missing one gives new File(null), which throws
        // NullPointerException.
        videoView.setVideoURI(Uri.fromFile(new File(getIntent().getStringExtra("path"))));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume seekPosition is 0, so playback starts at the beginning; later it is
        // the millisecond position saved in onPause.
        videoView.seekTo(seekPosition);
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        seekPosition = videoView.getCurrentPosition();
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
    }
}
