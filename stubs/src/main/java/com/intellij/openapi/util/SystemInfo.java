// Stand-in for the host: facts about the running OS.
package com.intellij.openapi.util;

import java.util.Locale;

public final class SystemInfo {
  private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
  public static final String OS_NAME = System.getProperty("os.name", "");
  public static final boolean isWindows = OS.startsWith("windows");
  public static final boolean isMac = OS.startsWith("mac");
  public static final boolean isWin10OrNewer = isWindows && System.getProperty("os.version", "0").compareTo("10") >= 0;
  public static final boolean isLinux = OS.startsWith("linux");
  public static final boolean isUnix = !isWindows;
  public static final boolean isFileSystemCaseSensitive = !isWindows && !isMac;

  private SystemInfo() {
  }
}
