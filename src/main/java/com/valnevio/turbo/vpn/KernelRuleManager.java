/*
 * Limits a VpnService builder to the game packages named in a JSON rule. If nothing usable is
 * listed, or the list starts with *, no allowed application is added and the VPN applies to every
 * app.
 */
package com.valnevio.turbo.vpn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class KernelRuleManager {
    /**
     * Errors are logged, not thrown. An empty rule returns before any parsing.
     */
    public static void applyAppFilters(VpnService.Builder builder, String rulesJson) {
        if (rulesJson == null || rulesJson.isEmpty()) {
            Log.w("VPN.KernelRule", "gameRule is empty, default routing all traffic!");
            return;
        }

        try {
            JSONObject ruleObj = new JSONObject(rulesJson);

            // gamePackages come first, then supplementaryGamePackages; either key may be missing.
            JSONArray allowedApps = new JSONArray();
            JSONArray gamePackages = ruleObj.optJSONArray("gamePackages");
            JSONArray supplementaryGames = ruleObj.optJSONArray("supplementaryGamePackages");

            if (gamePackages != null) {
                for (int i = 0; i < gamePackages.length(); i++) {
                    allowedApps.put(gamePackages.getString(i));
                }
            }
            if (supplementaryGames != null) {
                for (int i = 0; i < supplementaryGames.length(); i++) {
                    allowedApps.put(supplementaryGames.getString(i));
                }
            }

            if (allowedApps.length() > 0) {
                String firstApp = allowedApps.getString(0);
                // Only index 0 is checked. So ["*","a"] routes all apps, while ["a","*"] goes on
                // to allow the listed packages.
                if ("*".equals(firstApp)) {
                    Log.i("VPN.KernelRule", "Global wildcard detected (*), applying global proxy mapping.");
                    return;
                }

                // 特定应用代理：只让列出的应用走 VPN
                for (int i = 0; i < allowedApps.length(); i++) {
                    String pkg = allowedApps.optString(i, "");
                    // Blank names and uninstalled packages are skipped one at a time. If none of
                    // the names is installed, no app is added and all traffic is routed, as in the
                    // empty case.
                    if (pkg.trim().isEmpty()) continue;
                    try {
                        builder.addAllowedApplication(pkg);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.d("VPN.KernelRule", "Package not installed, skipping: " + pkg);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("VPN.KernelRule", "Failed to parse and apply game packages: " + e.getMessage());
        }
    }
}
