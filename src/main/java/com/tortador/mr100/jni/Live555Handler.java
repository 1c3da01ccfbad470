/*
 * Static bridge around native methods for start-up, shutdown, recording and picture taking.
 * onJniFrame and playResult forward to the one listener held in a static field. That listener must
 * be set before either runs, since it is used unchecked.
 */
package com.tortador.mr100.jni;

public class Live555Handler {

    private static final String TAG = "Live555Jni";
    private static PreviewListener previewListener;

    public static native int init();

    public static native void shutDown();

    public static native boolean recording();

    public static native boolean recordStart(String path);

    public static native void recordStop();

    public static native int takePictrue(String path);

    public static native void stopTakePictrue();

    public static void setPreviewListener(PreviewListener previewListener) {
        Live555Handler.previewListener = previewListener;
    }


    public static void onJniFrame(byte[] frame) {
        previewListener.onFrame(frame);
    }

    public static void playResult(int result) {
        previewListener.playResult(result);
    }

}
