/*
 * Prints each message to standard output, with no tag or level.
 */
package com.tornerio.share2;

/**
 * 日志输出类
 */

public class Logger {
    private static String TAG = "jdoe";

    public static void log(String s) {
        System.out.println(s);
    }
}
