// Stand-in for the host: a Windows Subsystem for Linux distribution.
package com.intellij.execution.wsl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WSLDistribution {
  private final String myMsId;

  public WSLDistribution(@NotNull String msId) {
    myMsId = msId;
  }

  public @NotNull String getMsId() {
    return myMsId;
  }

  /** 'C:\dir\file' inside the distribution is '/mnt/c/dir/file'; null for a path with no drive. */
  public @Nullable String getWslPath(@NotNull String windowsPath) {
    if (windowsPath.length() < 2 || windowsPath.charAt(1) != ':') return null;
    return "/mnt/" + Character.toLowerCase(windowsPath.charAt(0)) + windowsPath.substring(2).replace('\\', '/');
  }

  /** A path inside the distribution as Windows sees it. */
  public @NotNull String getWindowsPath(@NotNull String wslPath) {
    return "\\\\wsl$\\" + myMsId + wslPath.replace('/', '\\');
  }
}
