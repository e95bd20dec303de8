package com.valnevio.turbo.modules;

final class StringUtil {
  private StringUtil() {
  }

  /**
   * s repeated n times; "" for 0.
   */
  static String repeat(String s, int n) {
    return s.repeat(n);
  }
}
