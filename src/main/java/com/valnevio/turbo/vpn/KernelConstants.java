/*
 * Builds broadcast action names from the app package name, an underscore and a fixed suffix, so
 * this app's senders and receivers share them.
 */
package com.valnevio.turbo.vpn;

import com.blankj.utilcode.util.AppUtils;

public class KernelConstants {
    // 转发 Native 层上报的消息
    public static String getActionVpnFilter() {
        return getPackagePrefix() + "VPNFilter";
    }

    // 接收 VPN 当前状态参数
    public static String getActionVpnState() {
        return getPackagePrefix() + "VPNState";
    }

    private static String getPackagePrefix() {
        return AppUtils.getAppPackageName() + "_";
    }
}
