/*
 * Plays one of two bundled calibration videos full screen and starts it again each time it ends,
 * keeping the screen on. onCreate builds resource URIs for both videos, sets up the view and picks
 * a video from the "extra" intent string. onResume starts playback, and onCompletion starts the
 * same video again. seekPosition carries the play position across the lifecycle: onPause and
 * onSaveInstanceState store it, and the prepared callback seeks to it once and then clears it.
 */
package com.tortador.mr100.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 循环播放校准视频
 */
public class ShowVideoActivity extends FragmentActivity implements MediaPlayer.OnCompletionListener{

    private VideoView videoView;
    private Uri videoUri;
    /**
     * Index into videoResIds and videoUris; it is set in onCreate and never changed after that, so
     * the same video loops.
     */
    private int videoIndex = 0; // 视频引索
    int seekPosition = 0; // 保存播放位置
    /**
     * Order matters: position 0 is the video chosen for "level", position 1 for every other extra
     * value.
     */
    private int[] videoResIds = new int[]{R.raw.horizontalcalibration,R.raw.verticalcalibration};
    private List<String> videoUris; // 视频uri的集合
    public String uriPrefix;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_show_video);
        if (savedInstanceState != null) {
            // Restores the position saved by onSaveInstanceState, so a recreated activity resumes
            // mid-video instead of at the start.
            seekPosition = savedInstanceState.getInt("seekPosition");
        }

        Intent intent = getIntent();

        buildVideoUris();

        initVideoView();

        // Any value other than "level" selects the second video; this runs before onResume, so
        // playback uses the chosen index.
        if(intent.getStringExtra("extra").equals("level")){
            videoIndex = 0;
        }else{
            videoIndex = 1;
        }
    }

    /**
     * 生成videoUri
     */
    private void buildVideoUris(){
        videoUris = new ArrayList<>();
        // Each entry is the android.resource scheme, "://", the package name, "/" and the raw
        // resource id as a decimal number, which VideoView can open as a URI.
        uriPrefix  =  ContentResolver.SCHEME_ANDROID_RESOURCE +"://"+getPackageName()+"/";
        for (int i = 0; i < videoResIds.length; i++){
            videoUris.add(uriPrefix+ videoResIds[i]);
        }
    }

    /**
     * 初始化视频控制
     */
    private void initVideoView(){
        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setOnCompletionListener(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
               ViewGroup.LayoutParams.MATCH_PARENT);
        // 贴齐父view的下、上、左、右边缘
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        videoView.setLayoutParams(params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        playVideo(videoIndex);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is captured only while playing; if the video was already paused, the
        // earlier value is kept.
        if(videoView.isPlaying()){
            seekPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("seekPosition", seekPosition);
    }

    /**
     * 播放视频
     * @param index 视频标签
     */
    public void playVideo(int index) {
        videoUri = Uri.parse(videoUris.get(index));

        videoView.setVideoURI(videoUri);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Seeking waits for the prepared callback so the media is loaded first; resetting
                // to 0 afterwards makes later loops from onCompletion start at the beginning.
                videoView.seekTo(seekPosition);
                videoView.start();
                seekPosition = 0;
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Replays the same index, which is what makes the video loop.
        playVideo(videoIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
    }
}
