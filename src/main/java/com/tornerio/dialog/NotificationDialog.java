/*
 * A one-button notice dialog. onCreateView inflates the layout, binds the confirm, message and
 * title views, and wires the button. It then fills in whatever content was set beforehand. The
 * message comes from a resource id or a string, with the string winning when both are set. The
 * title view is shown only when a title exists. Tapping the button dismisses the dialog, then
 * notifies the listener.
 */
package com.tornerio.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortador.mr100.R;

public class NotificationDialog extends DialogFragment {
    public static boolean shown = false;
    private View rootView;
    private NotificationListener listener;
    private TextView confirmButton;
    private TextView messageView;
    private TextView titleView;
    private String message;
    private String title;
    /**
     * Zero means no resource id; Android never assigns 0 to a resource.
     */
    private int messageResId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.notification, container, false);

        bindViews();
        setClickListeners();
        if (messageResId != 0) {
            messageView.setText(messageResId);
        }
        // Applied after the resource id, so a non-null string replaces it: with an id and message
        // "done", the view shows "done".
        if (message != null) {
            messageView.setText(message);
        }
        // Visibility is set only when a title exists; otherwise the title view keeps whatever
        // visibility the layout gives it.
        if (title != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    public void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    public void setMessage(String message){
        this.message = message;
    }

    private void bindViews() {
        confirmButton = (TextView) rootView.findViewById(R.id.tv_confirm);
        messageView = (TextView) rootView.findViewById(R.id.tv_exit_app);
        titleView = (TextView) rootView.findViewById(R.id.tv_title_app);
    }

    public void setListener(NotificationListener listener) {

        this.listener = listener;
    }

    private void setClickListeners() {
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissal happens even without a listener, and comes before the callback.
                dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
    }

    public interface NotificationListener {
        public void onConfirm();
    }
}
