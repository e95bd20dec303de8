package util;

import com.valnevio.turbo.R;

public final class Themes {
  /**
   * The boot splash theme that MainActivity starts with.
   */
  public static final int BOOT_THEME = R.style.BootTheme;

  private Themes() {
  }
}
