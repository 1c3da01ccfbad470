/*
 * Hands completion callbacks to the host activity, which must be an H264Activity; the
 * constructor's cast throws ClassCastException for any other FragmentActivity.
 */
package com.tornerio.dialog;

import android.support.v4.app.FragmentActivity;

import com.tortador.mr100.app.H264Activity;

public class ActivityHelper {

    /**
     * Static, so the activity of the most recently constructed helper is shared by every instance.
     */
    private static FragmentActivity activity;
    private H264Activity host;

    public ActivityHelper(FragmentActivity activity) {
        ActivityHelper.activity = activity;
        host = (H264Activity) activity;
    }

    /**
     * 把回调交给宿主 Activity，key 未使用。
     */
    public void registerCallback(String key, Callback callback) {
        host.postCaptureFlash(callback);
    }

    public interface Callback {
        void onComplete();
    }

}
