/*
 * Holds one private static flag, active, which starts false.
 */
package com.tornerio.share;

public class NetworkState {

    private static boolean active = false;
}
