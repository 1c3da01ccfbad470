/*
 * Hands byte arrays to ControlClient: sendData queues them as commands and sendChunk queues them
 * as data, and either may throw InterruptedException.
 */
package com.tornerio.share2;

import control.ControlClient;

public class ByteSender {
    private static String charset = "UTF-8";

    // 下发数据
    public static void sendData(byte[] data) throws InterruptedException {
        ControlClient.enqueueCommand(data);
    }

    public static void sendChunk(byte[] data) throws InterruptedException{
        ControlClient.enqueueData(data);
    }

}
