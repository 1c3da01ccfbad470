/*
 * A two-button indoor tips dialog whose message and both button labels can be customised before it
 * is shown. onCreateView inflates the layout, binds the three text views and wires the buttons. It
 * then replaces only the texts that were set. Each button dismisses the dialog, then calls
 * onConfirm on its own listener if one is registered.
 */
package com.tornerio.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortador.mr100.R;

public class IndoorTipsDialog extends DialogFragment {
    public static boolean shown = false;
    private View rootView;
    private IndoorTipsListener confirmListener;
    private IndoorTipsListener cancelListener;
    private TextView cancelButton;
    private TextView messageView;
    private String message = "";
    /**
     * Null means keep the layout's label; any non-null string, even an empty one, replaces it. The
     * same holds for confirmText.
     */
    private String cancelText = null;

    private String subtitle = "";
    private TextView confirmButton;
    private String confirmText = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.indoor_tips, container, false);
        bindViews();
        setClickListeners();
        // Only a non-empty message replaces the layout text, and only at view creation, so
        // setMessage must come before showing.
        if (!message.equals(""))
            messageView.setText(message);

        if (!subtitle.equals(""))
            messageView.setText(message);

        // Label overrides are applied after setClickListeners; changing the text does not affect
        // the click handlers already attached.
        if (confirmText != null)
            confirmButton.setText(confirmText);

        if (cancelText != null)
            cancelButton.setText(cancelText);

        return rootView;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private void bindViews() {
        confirmButton = (TextView) rootView.findViewById(R.id.tv_confirm);
        cancelButton = (TextView) rootView.findViewById(R.id.tv_cancel);
        messageView = (TextView) rootView.findViewById(R.id.tv_exit_app);
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setConfirmListener(IndoorTipsListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setCancelListener(IndoorTipsListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    private void setClickListeners() {
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Cancel is reported through onConfirm as well, on the separate cancel listener.
                if (cancelListener != null) {
                    cancelListener.onConfirm();
                }
            }
        });
    }

    /**
     * One callback used by both buttons; the listener instance identifies the button.
     */
    public interface IndoorTipsListener {
        public void onConfirm();
    }
}
