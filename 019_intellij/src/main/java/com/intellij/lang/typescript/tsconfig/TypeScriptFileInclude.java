package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

/** Decides which files a config covers. */
public interface TypeScriptFileInclude extends com.intellij.lang.javascript.config.JSFileInclude {
  boolean accept(@NotNull VirtualFile file);

  /** The files of the project the config covers. */
  @NotNull
  Set<VirtualFile> getRootFiles(@NotNull Project project);
}
