/*
 * Stand-in for Alipay's SDK PayTask (a payment service, not rebuilt). It answers unpaid: the user
 * left the payment (resultStatus "6001") and nothing was charged. It never answers "9000".
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
  public PayTask(Activity activity) {
  }

  public Map<String, String> payV2(String orderInfo, boolean showLoading) {
    Map<String, String> result = new HashMap<>();
    result.put("resultStatus", "6001");
    result.put("result", "");
    result.put("memo", "No payment was made for this order: the payment was left.");
    return result;
  }
}
