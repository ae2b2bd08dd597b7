package com.intellij.lang.javascript.linter;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves the linter package a setting refers to: a fixed package as it is, a named reference
 * (automatic detection) as the linter package that the file's nearest package.json files or
 * node_modules directories provide.
 */
public final class AutodetectLinterPackage {
  private AutodetectLinterPackage() {
  }

  /** The package to run, or null when none is found. */
  public static @Nullable NodePackage resolve(@NotNull NodePackageRef ref,
                                              @NotNull Project project,
                                              @NotNull VirtualFile file,
                                              @NotNull String packageName) {
    NodePackage constant = ref.getConstantPackage();
    if (constant != null) {
      return constant;
    }
    NodePackage detected = new NodePackageDescriptor(packageName)
      .findFirstDirectDependencyPackage(project, NodeJsInterpreterManager.getInstance(project).getInterpreter(), file);
    return detected.isEmptyPath() ? null : detected;
  }
}
