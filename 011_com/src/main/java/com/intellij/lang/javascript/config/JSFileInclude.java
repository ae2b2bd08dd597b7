/*
 * Decides which files a configuration includes and supplies the root files its import graph starts
 * from.
 */
package com.intellij.lang.javascript.config;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface JSFileInclude {

  boolean accept(@NotNull VirtualFile file);

  @NotNull Set<VirtualFile> getRootFiles(@NotNull final Project project);
}
