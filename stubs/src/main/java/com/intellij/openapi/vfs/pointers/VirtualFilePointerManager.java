// Stand-in for the host: hands out lasting references to files.
package com.intellij.openapi.vfs.pointers;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VirtualFilePointerManager {
  private static final VirtualFilePointerManager INSTANCE = new VirtualFilePointerManager();

  public static @NotNull VirtualFilePointerManager getInstance() {
    return INSTANCE;
  }

  /** The pointer keeps the file while it stays valid. */
  public @NotNull VirtualFilePointer create(@NotNull VirtualFile file, @NotNull Disposable parent, @Nullable Object listener) {
    return new VirtualFilePointer() {
      @Override
      public @Nullable VirtualFile getFile() {
        return file.isValid() ? file : null;
      }
    };
  }
}
