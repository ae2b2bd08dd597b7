// Stand-in for the host: maps paths of this machine to paths of a remote one and back.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public interface PathMapper {
  boolean canReplaceLocal(@NotNull String localPath);

  @NotNull String convertToRemote(@NotNull String localPath);

  boolean canReplaceRemote(@NotNull String remotePath);

  @NotNull String convertToLocal(@NotNull String remotePath);
}
