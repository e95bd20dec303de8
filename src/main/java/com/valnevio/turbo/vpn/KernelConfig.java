/*
 * Parses a JSON rule into the settings that the VPN service passes to its native start call and to
 * per-app routing.
 */
package com.valnevio.turbo.vpn;

import android.util.Log;

import org.json.JSONObject;

public class KernelConfig {
    public int uid;
    public int gid;
    public int arBoard;
    public String macAddress;
    public String version;
    public String clientIp;
    public String startList;
    public String gameRule;
    public String ipLib;

    /**
     * Returns null for null or empty text and for text JSONObject cannot parse, and the service
     * treats that as an invalid rule. Keys are case-sensitive and mixed in style (arboard,
     * startlist, IPLib). A missing key gives 0 or an empty string, so {"uid":5} yields uid 5 and
     * empty strings everywhere else.
     */
    public static KernelConfig parse(String json) {
        if (json == null || json.isEmpty()) return null;
        KernelConfig cfg = new KernelConfig();
        try {
            JSONObject o = new JSONObject(json);
            cfg.uid = o.optInt("uid", 0);
            cfg.gid = o.optInt("gid", 0);
            cfg.arBoard = o.optInt("arboard", 0);
            cfg.macAddress = o.optString("mac", "");
            cfg.version = o.optString("version", "");
            cfg.clientIp = o.optString("clientIp", "");
            cfg.startList = o.optString("startlist", "");
            cfg.gameRule = o.optString("gameRule", "");
            cfg.ipLib = o.optString("IPLib", "");
        } catch (Exception e) {
            Log.e("VPN.KernelConfig", "parse error:" + e.getMessage());
            return null;
        }
        return cfg;
    }
}
