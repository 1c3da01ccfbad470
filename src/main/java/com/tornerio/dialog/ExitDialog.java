/*
 * A two-button confirmation dialog whose title, message and confirm label can be customised before
 * it is shown. onCreateView inflates the layout, binds the four text views and wires both buttons.
 * It then overwrites only the texts that were set, leaving the layout defaults otherwise. Both
 * buttons dismiss the dialog and then call onConfirm on their own listener. One ExitListener type
 * therefore serves both buttons, and the caller tells them apart by which setter registered it.
 */
package com.tornerio.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortador.mr100.R;

public class ExitDialog extends DialogFragment {
    public static boolean shown = false;
    private View rootView;
    private ExitListener confirmListener;
    private ExitListener cancelListener;
    private TextView cancelButton;
    private TextView messageView;
    private TextView titleView;
    private String message = "";
    /**
     * Null marks "not set" here, so an explicit empty string still replaces the button label. For
     * message and title, an empty string instead means keeping the layout text.
     */
    private String confirmText = null;
    private TextView confirmButton;
    private String title = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.exit, container, false);
        bindViews();
        setClickListeners();
        // These checks run once at view creation, so setters called after the dialog is showing do
        // not change the visible text.
        if (!message.equals(""))
            messageView.setText(message);

        if (!title.equals(""))
            titleView.setText(title);

        if (confirmText != null)
            confirmButton.setText(confirmText);

        return rootView;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setConfirmText(String text) {
        confirmText = text;
    }

    private void bindViews() {
        confirmButton = (TextView) rootView.findViewById(R.id.tv_confirm);
        cancelButton = (TextView) rootView.findViewById(R.id.tv_cancel);
        messageView = (TextView) rootView.findViewById(R.id.tv_exit_app);
        titleView = (TextView) rootView.findViewById(R.id.tv_title_app);
    }

    public void setConfirmListener(ExitListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setCancelListener(ExitListener cancelListener) {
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
                // The cancel path also reports through onConfirm; only the choice of listener
                // object distinguishes it from the confirm button.
                dismiss();
                if (cancelListener != null) {
                    cancelListener.onConfirm();
                }
            }
        });
    }

    public interface ExitListener {
        public void onConfirm();
    }
}
