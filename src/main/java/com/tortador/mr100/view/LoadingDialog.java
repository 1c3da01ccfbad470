/*
 * Holds one ProgressDialog at a time for the given context. showLoading builds and shows it, and
 * dismissLoading closes it and forgets it. The static show is a separate Toast helper that needs
 * no instance.
 */
package com.tortador.mr100.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * The waiting dialog the camera screens show while they look for the drone, and the short notices
 * the screens show with {@link #show(Context, CharSequence, int)}.
 */
public class LoadingDialog {
    private Context context;
    private ProgressDialog dialog;

    public LoadingDialog(Context context) {
        this.context = context;
    }

    /**
     * Shows the waiting message. The listener hears only a cancel by the user (back), not the
     * dismissLoading() that closes the dialog once the wait is over.
     */
    public void showLoading(String message, final DismissListener listener) {
        // Each call builds a new dialog and replaces the field, so dismissLoading reaches only the
        // latest one.
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // Back cancels the dialog and reaches the listener. Taps outside the dialog do not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listener != null) {
                    listener.onDismiss(d);
                }
            }
        });
        dialog.show();
    }

    public void dismissLoading() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The field is cleared even when nothing was showing, so repeated calls do nothing more.
        dialog = null;
    }

    /**
     * A short notice; duration as Toast takes it (0 short).
     */
    public static void show(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public interface DismissListener {
        void onDismiss(DialogInterface dialog);
    }
}
