// Stand-in for the host: a value (such as a language) chosen per file.
package com.intellij.lang;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PerFileMappings<T> {
  void setMapping(@Nullable VirtualFile file, @Nullable T value);
}
