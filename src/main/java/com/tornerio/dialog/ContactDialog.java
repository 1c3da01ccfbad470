/*
 * A dialog with phone, email and cancel entries, each of which closes the dialog when tapped.
 * Phone and email taps then call the matching method of the listener passed to setListener, read
 * at tap time. The cancel entry dismisses the dialog. The layout must be inflated before views are
 * bound and wired, which onCreateView does in that order.
 */
package com.tornerio.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortador.mr100.R;

public class ContactDialog extends DialogFragment {
    public static boolean shown = false;
    private View rootView;
    private ContactListener listener;
    private ContactListener secondListener;
    private TextView cancelText;
    private TextView emailText;
    private TextView phoneText;
    private String title = "";

    private String subtitle = "";
    private TextView exitText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // bindViews searches rootView, and setClickListeners uses the bound fields, so these calls
        // depend on this order.
        rootView = inflater.inflate(R.layout.contact_fragment, container, false);
        bindViews();
        setClickListeners();

        return rootView;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private void bindViews() {
        phoneText = (TextView) rootView.findViewById(R.id.tv_phone);
        emailText = (TextView) rootView.findViewById(R.id.tv_email);
        cancelText = (TextView) rootView.findViewById(R.id.tv_cancel);
        exitText = (TextView) rootView.findViewById(R.id.tv_exit_app);
    }

    public void setListener(ContactListener listener) {
        this.listener = listener;
    }

    private void setClickListeners() {
        phoneText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissal happens whether or not a listener has been set; with a null listener
                // the tap only closes the dialog.
                dismiss();
                if (listener != null) {
                    listener.onPhoneClick();
                }
            }
        });

        emailText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onEmailClick();
                }
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                if (secondListener != null) {
                    secondListener.onPhoneClick();
                }
            }
        });
    }

    /**
     * Contact callbacks: each method is called at most once per tap, after the dialog has already
     * been dismissed.
     */
    public interface ContactListener {
        public void onPhoneClick();

        public void onEmailClick();
    }
}
