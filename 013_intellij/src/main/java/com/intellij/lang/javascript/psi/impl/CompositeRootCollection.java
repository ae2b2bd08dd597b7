package com.intellij.lang.javascript.psi.impl;

import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A set of roots made of several parts (such as an SDK of several libraries), each with a name of
 * its own.
 */
public interface CompositeRootCollection {
  /** The name of the part that holds the file, or null if none does. */
  @Nullable
  String getName(@NotNull VirtualFile file);

  /** The roots of the given type of the part that holds the file. */
  VirtualFile @NotNull [] getFiles(@NotNull OrderRootType rootType, @NotNull VirtualFile file);
}
