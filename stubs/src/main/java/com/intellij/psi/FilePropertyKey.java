// Stand-in for the host: a property of files kept by the host, here read from nothing.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.Nullable;

public interface FilePropertyKey<T> {
  @Nullable T getPersistentValue(@Nullable VirtualFile virtualFile);
}
