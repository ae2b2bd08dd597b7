// Stand-in for the host: the in-memory file system of tests (empty here).
package com.intellij.openapi.vfs.ex.temp;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TempFileSystem extends com.intellij.openapi.vfs.VirtualFileSystem {
  @Override
  public @NotNull String getProtocol() {
    return "temp";
  }

  private static final TempFileSystem INSTANCE = new TempFileSystem();

  public static TempFileSystem getInstance() {
    return INSTANCE;
  }

  public @Nullable VirtualFile findFileByPath(@NotNull String path) {
    return null;
  }
}
