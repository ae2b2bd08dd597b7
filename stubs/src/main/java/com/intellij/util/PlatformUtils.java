// Stand-in for the host: which IDE product runs (a plain host here).
package com.intellij.util;

public final class PlatformUtils {
  private PlatformUtils() {
  }

  public static boolean isWebStorm() {
    return false;
  }

  public static boolean isIntelliJ() {
    return false;
  }

  public static boolean isIdeaUltimate() {
    return false;
  }

  public static boolean isRider() {
    return false;
  }
}
