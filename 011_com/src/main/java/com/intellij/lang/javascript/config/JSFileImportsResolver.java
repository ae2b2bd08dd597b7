package com.intellij.lang.javascript.config;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Resolves the module names written in a file's imports to files, as a config sets it up. */
public interface JSFileImportsResolver {
  @Nullable
  VirtualFile resolveFileModule(@NotNull String moduleRef, @NotNull VirtualFile file);

  /** The extensions, with their dots, an import may leave out. */
  String @NotNull [] getExtensionsWithDot();

  void processAllFilesInScope(@NotNull GlobalSearchScope scope, Processor<VirtualFile> processor);
}
