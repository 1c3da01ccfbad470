/*
 * Receives raw frame bytes and an integer play result.
 */
package com.tortador.mr100.jni;

public interface PreviewListener {
    public void onFrame(byte[] frame);
    public void playResult(int result);
}
