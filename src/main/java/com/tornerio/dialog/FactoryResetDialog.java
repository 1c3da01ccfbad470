/*
 * A dialog asking the user to confirm a factory reset. On confirm it writes fixed defaults into
 * CacheStore and turns off the main camera, live and dual flags in the AppManager singleton. It
 * also deletes each saved Wi-Fi record from WifiDao, shows a success message through LoadingDialog
 * and closes. Cancel only closes. The message comes from a string resource id, which is saved
 * across recreation, or from the message string, which wins when both are set.
 */
package com.tornerio.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;
import com.tortador.mr100.database.WifiDao;
import com.tortador.mr100.model.WifiBean;
import com.tortador.mr100.util.CacheStore;
import com.tortador.mr100.view.LoadingDialog;

import java.util.List;

public class FactoryResetDialog extends DialogFragment {
    public static boolean shown = false;
    private View rootView;
    private TextView cancelButton;
    private TextView confirmButton;
    /**
     * Either passed to the constructor or, if still null at view creation, taken from the hosting
     * activity; the confirm handler uses it for every CacheStore and WifiDao call.
     */
    private Context context;
    private AppManager settingsManager;
    private TextView messageView;
    private String message;
    /**
     * Zero means no resource id, since Android never assigns 0 to a resource.
     */
    private int messageResId;

    /**
     * Keeps the given context for the confirm handler; when the framework rebuilds the dialog it
     * uses the no-argument constructor, and onCreateView fills the context in.
     */
    public FactoryResetDialog(Context context) {
        this.context = context;
    }

    /** For the framework, which recreates the dialog with its screen: the context is then the activity. */
    public FactoryResetDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (context == null) {
            context = getActivity();
        }
        // After recreation, the id set through setMessageResId is gone from the new instance, so
        // it is read back from the bundle under the key written in onSaveInstanceState.
        if (savedInstanceState != null) {
            messageResId = savedInstanceState.getInt("messageResId");
        }
        rootView = inflater
                .inflate(R.layout.factory_rest_fragment, container, false);
        bindViews();
        setClickListeners();
        if (messageResId != 0) {
            messageView.setText(messageResId);
        }
        // Runs after the resource id, so a non-null string overwrites it: with an id set and
        // message "x", the view shows "x".
        if (message != null) {
            messageView.setText(message);
        }
        return rootView;
    }

    public void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the resource id goes into the bundle, under the same key that onCreateView reads
        // back.
        outState.putInt("messageResId", messageResId);
    }

    private void bindViews() {
        cancelButton = (TextView) rootView.findViewById(R.id.tv_cancle);
        messageView = (TextView) rootView.findViewById(R.id.tv_exit_app);
        confirmButton = (TextView) rootView.findViewById(R.id.tv_confirm);
    }

    private void setClickListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each stored value goes back to a fixed default. For example, aileron and lifting
                // both become 32 and the calibration status becomes 3.
                CacheStore.setBoolean(context, "setup_type", false);
                CacheStore.setTextTitle(context, "");
                CacheStore.setFullScreen(context, 0);
                CacheStore.setIndoor(context ,0);
                CacheStore.setDeclination(context,0);
                CacheStore.setShareState(context,1);
                CacheStore.setAileron(context,32);
                CacheStore.setLifting(context,32);
                CacheStore.setCalibrationStatus(context,3);
                CacheStore.setAccCalibrationStatus(context,0);
                WifiDao wifiDao=WifiDao.getInstance(context);
                settingsManager = AppManager.getInstance();
                settingsManager.setMainCamera(false);
                settingsManager.setLiveEnabled(false);
                settingsManager.setDualEnabled(false);
                // Each loaded record leads to one deleteByName call with its name; an empty list
                // deletes nothing.
                List<WifiBean>savedWifis=wifiDao.loadAll();
                for (int i = 0; i < savedWifis.size(); i++) {
                    wifiDao.deleteByName(savedWifis.get(i).getName());
                }
                // The success text is fetched through getResources before dismiss, while the
                // fragment is still attached.
                LoadingDialog.show(context, getResources().getString(R.string.server_success), 0);
                dismiss();

            }
        });
    }
}
