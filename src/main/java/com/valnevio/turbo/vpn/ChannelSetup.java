/*
 * Declares an abstract class whose static prepare method takes no arguments and does nothing when
 * called.
 */
package com.valnevio.turbo.vpn;

public abstract class ChannelSetup {
    // 空内联占位
    public static void prepare() {
    }
}
