/*
 * A callback that delivers one text message as a String.
 */
package com.tortador.mr100.tcp;

public interface MessageListener {
    void onMessage(String message);
}
