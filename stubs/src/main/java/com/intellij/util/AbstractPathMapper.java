// Stand-in for the host: maps local paths to the paths a remote side sees.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractPathMapper {
  public abstract @NotNull String convertToRemote(@NotNull String localPath);
}
