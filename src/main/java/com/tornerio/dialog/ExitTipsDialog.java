/*
 * A two-button tips dialog with an optional custom message. onCreateView inflates the layout,
 * binds the confirm, cancel and message views, and wires the buttons. It replaces the message text
 * only when one was set beforehand. Each button dismisses the dialog first and then calls
 * onConfirm on its own listener, if one was registered.
 */
package com.tornerio.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortador.mr100.R;

public class ExitTipsDialog extends DialogFragment {
    public static boolean shown = false;
    private View rootView;
    private ExitTipsListener confirmListener;
    private ExitTipsListener cancelListener;
    private TextView cancelButton;
    private TextView messageView;
    private String message = "";

    private String subtitle = "";
    private TextView confirmButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.exit_tips, container, false);
        bindViews();
        setClickListeners();
        // An empty message, the default, leaves the layout's text unchanged; the value is read
        // only here, when the view is created.
        if (!message.equals(""))
            messageView.setText(message);

        if (!subtitle.equals(""))
            messageView.setText(message);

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

    /**
     * Confirm and cancel have separate listener slots of the same type, so one object may be
     * registered for both if the caller does not need to tell them apart.
     */
    public void setConfirmListener(ExitTipsListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setCancelListener(ExitTipsListener cancelListener) {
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
                // Cancel is also reported through onConfirm, on the cancel listener.
                dismiss();
                if (cancelListener != null) {
                    cancelListener.onConfirm();
                }
            }
        });
    }

    /**
     * Single callback shared by both buttons; which button fired is known only by which listener
     * instance receives it.
     */
    public interface ExitTipsListener {
        public void onConfirm();
    }
}
