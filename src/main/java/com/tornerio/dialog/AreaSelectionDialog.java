/*
 * A dialog offering three choices, where tapping any of them closes the dialog and reports the
 * choice to the registered listener as 1, 2 or 3. The caller sets the message and listener before
 * the dialog is shown. onCreateView reads the message only once, when it inflates the layout. Each
 * click handler reads the listener field at tap time, so a listener set later still receives later
 * taps.
 */
package com.tornerio.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortador.mr100.R;

public class AreaSelectionDialog extends DialogFragment {
    public static boolean shown = false;
    private View rootView;
    private AreaSelectionListener listener;
    private AreaSelectionListener secondListener;
    private TextView messageView;
    private String message = "";

    private String subtitle = "";

    private TextView textOne;
    private TextView textTwo;
    private TextView textThree;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflation must come first: bindViews looks each view up inside rootView, and
        // setClickListeners needs the bound views, so reordering these three calls leaves null
        // fields.
        rootView = inflater.inflate(R.layout.area_selection_tips, container, false);
        bindViews();
        setClickListeners();
        // An empty message keeps the layout's own text in the message view.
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
        textOne = (TextView) rootView.findViewById(R.id.tv_one);
        textTwo = (TextView) rootView.findViewById(R.id.tv_two);
        textThree = (TextView) rootView.findViewById(R.id.tv_three);
        messageView = (TextView) rootView.findViewById(R.id.tv_exit_app);
    }

    public void setListener(AreaSelectionListener listener) {
        this.listener = listener;
    }

    private void setClickListeners() {
        textOne.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is dismissed even when no listener is set; the callback, if any, runs
                // after dismissal.
                dismiss();
                if (listener != null) {
                    listener.onSelected(1);
                }
            }
        });

        textTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onSelected(2);
                }
            }
        });

        textThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onSelected(3);
                }
            }
        });
    }

    /**
     * Receives 1, 2 or 3 according to which text view was tapped: tv_one, tv_two or tv_three.
     */
    public interface AreaSelectionListener {
        void onSelected(int selected);
    }
}
