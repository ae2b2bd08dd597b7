package com.intellij.lang.javascript.modules;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/** The directories a module name is looked up in from a file. */
public interface JSFileResolveRootsProvider {
  @NotNull
  Collection<VirtualFile> getDefaultRoots(@NotNull Project project, @NotNull String moduleName, @NotNull VirtualFile contextFile);
}
