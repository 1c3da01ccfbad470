/*
 * A single static flag shared across the app, neither volatile nor locked.
 */
package com.tortador.mr100.share;

/**
 * The sharing flag: true from the moment a share starts until its result comes back.
 */
public class ShareState {
    public static boolean active = false;
}
