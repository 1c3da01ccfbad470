/*
 * A callback that reports a status code together with the connection state.
 */
package com.tortador.mr100.tcp;

public interface StatusListener {
    void onStatusChanged(int status, boolean isConnected);
}
