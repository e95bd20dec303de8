package util;

import java.util.Map;

/**
 * The result map that Alipay's payV2 returns. A missing key gives null.
 */
public class PayResult {
  private final String resultStatus;
  private final String result;
  private final String memo;

  public PayResult(Map<String, String> rawResult) {
    resultStatus = rawResult == null ? null : rawResult.get("resultStatus");
    result = rawResult == null ? null : rawResult.get("result");
    memo = rawResult == null ? null : rawResult.get("memo");
  }

  public String getResultStatus() {
    return resultStatus;
  }

  public String getResult() {
    return result;
  }
}
