package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/** Told by the config service each time the set of tsconfig files of the project has been recomputed. */
public interface TypeScriptConfigsChangedListener {
  void afterUpdate(@NotNull Collection<VirtualFile> configs);
}
