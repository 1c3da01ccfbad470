/*
 * Previews a photo or video before sharing and records the caption the user types. onCreateView
 * restores the send flag, path and title resource from the saved state, wires the send and cancel
 * buttons, and shows either the image itself or a frame taken from the video with a play badge.
 * Send stores the trimmed caption and, when sendToDevice is set, starts the network share through
 * H264Activity; cancel resets the share buttons. The metadata retriever made for the thumbnail is
 * released in onDestroy.
 */
package com.tornerio.dialog;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortador.mr100.R;
import com.tortador.mr100.app.H264Activity;
import com.tortador.mr100.util.CacheStore;

import java.io.File;

public class SharePreviewDialog extends DialogFragment implements
        View.OnClickListener {

    private TextView sendView, cancelView;
    private TextView nameView;
    private ImageView thumbnailView;
    private EditText shareTextInput;
    private int titleResId;
    private String title;
    private ImageView playIcon;
    private Uri videoUri;
    private MediaMetadataRetriever retriever;
    private Drawable frameDrawable;
    private boolean sendToDevice = false;
    private String filePath;

    /**
     * Both values are also written to the saved state, so a recreated dialog keeps them.
     */
    public SharePreviewDialog(boolean sendToDevice, String filePath) {
        this.sendToDevice = sendToDevice;
        this.filePath = filePath;
    }

    /** For the framework, which recreates the dialog with its screen; the state comes back from the saved state. */
    public SharePreviewDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            sendToDevice = savedInstanceState.getBoolean("sendToDevice");
            filePath = savedInstanceState.getString("filePath");
            titleResId = savedInstanceState.getInt("titleResId");
        }

        View rootView = inflater.inflate(R.layout.sharedialog_fragment,
                container, false);
        sendView = (TextView) rootView.findViewById(R.id.Send_tv_Share);
        sendView.setOnClickListener(this);
        cancelView = (TextView) rootView.findViewById(R.id.Cancel_tv);
        cancelView.setOnClickListener(this);
        nameView = (TextView) rootView.findViewById(R.id.Share_textname_tv);
        shareTextInput = (EditText) rootView.findViewById(R.id.share_TEXT_ET);
        thumbnailView = (ImageView) rootView
                .findViewById(R.id.thumbnailpath_iv);
        playIcon = (ImageView) rootView.findViewById(R.id.little_play_iv);
        retriever = new MediaMetadataRetriever();
        // The path is matched by substring and checked for "jpg" first, so a path containing both
        // "jpg" and "mp4" is shown as an image; any other path leaves the thumbnail empty.
        if (filePath != null
                && filePath.contains("jpg")) {
            Uri uri = Uri.fromFile(new File(filePath));
            thumbnailView.setImageURI(uri);
            playIcon.setVisibility(View.GONE);
        } else if (filePath != null
                && filePath.contains("mp4")) {
            videoUri = Uri.parse(filePath);
            retriever.setDataSource(H264Activity.appContext, videoUri);
            // The time is in microseconds, and OPTION_CLOSEST_SYNC takes the sync frame nearest 1
            // µs, that is one at the start of the video.
            Bitmap frameAtTime = retriever.getFrameAtTime(1,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            frameDrawable = new BitmapDrawable(getResources(), frameAtTime);
            thumbnailView.setImageDrawable(frameDrawable);
            playIcon.setVisibility(View.VISIBLE);
        }
        if (titleResId != 0) {
            nameView.setText(titleResId);
        }
        // Applied after the resource, so a title string wins when both are set.
        if (title != null) {
            nameView.setText(title);
        }
        return rootView;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back at the top of onCreateView.
        outState.putBoolean("sendToDevice", sendToDevice);
        outState.putString("filePath", filePath);
        outState.putInt("titleResId", titleResId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Send_tv_Share:
                CacheStore.setTextTitle(H264Activity.appContext, shareTextInput.getText().toString().trim());
                // Only device shares go to the network; either way the caption is stored first and
                // the dialog then closes.
                if (sendToDevice){
                    H264Activity.waitingNetwork = true;
                    H264Activity.shareNetwork();
                }
                dismiss();
                break;
            case R.id.Cancel_tv:
                H264Activity.resetShareButtons();
                dismiss();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (retriever != null) {
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
            retriever = null;
        }
    }

}
