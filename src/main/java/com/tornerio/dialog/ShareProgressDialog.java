/*
 * Shows a spinning image with a message while a share is in progress, and closes when the confirm
 * text is tapped. The animation starts in onCreateView and is cancelled in onDestroy.
 */
package com.tornerio.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortador.mr100.R;
import com.tortador.mr100.app.H264Activity;

public class ShareProgressDialog extends DialogFragment implements
        View.OnClickListener {

    private TextView exitView, confirmView;
    private int messageResId;
    private String message;
    private ImageView dialogImage;
    private Animation spinAnim;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.shareprogressbar_fragment,
                container, false);
        dialogImage = (ImageView) rootView.findViewById(R.id.dialog_img);
        spinAnim = AnimationUtils.loadAnimation(H264Activity.appContext,
                R.anim.book_rotate_loading);
        exitView = (TextView) rootView.findViewById(R.id.tv_exit_share);
        confirmView = (TextView) rootView.findViewById(R.id.tv_share_confirm);
        dialogImage.startAnimation(spinAnim);
        confirmView.setOnClickListener(this);
        // The resource id is applied first and the message string after it, so the string wins
        // when both are set; with neither, the layout's own text stays.
        if (messageResId != 0) {
            exitView.setText(messageResId);
        }
        if (message != null) {
            exitView.setText(message);
        }
        return rootView;
    }

    public void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    @Override
    public void onClick(View v) {
        // Only the confirm text has this listener; the exit text gets no click handling.
        switch (v.getId()) {
            case R.id.tv_share_confirm:
                dismiss();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (spinAnim != null) {
            // Cancelling ends the rotation started in onCreateView; the field is null only if the
            // view was never created.
            spinAnim.cancel();
        }
    }
}
