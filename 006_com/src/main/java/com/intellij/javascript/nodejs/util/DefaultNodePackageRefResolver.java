package com.intellij.javascript.nodejs.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;

/** Finds the package directory of a Node.js tool from its launcher. */
public class DefaultNodePackageRefResolver extends NodePackageRefResolver {
  /** Resolves package references (project and descriptor are kept by the callers; the resolving is the base's). */
  public DefaultNodePackageRefResolver(@Nullable com.intellij.openapi.project.Project project,
                                       @NotNull NodePackageDescriptor descriptor,
                                       @Nullable java.util.function.Supplier<com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter> interpreterSupplier) {
    super(interpreterSupplier);
  }

  /**
   * The directory holding package.json above the real file of a launcher: '/usr/bin/npm' links to
   * '/usr/lib/node_modules/npm/bin/npm-cli.js', which gives '/usr/lib/node_modules/npm'.
   */
  public static @Nullable File findPackageDir(@NotNull File launcher) {
    File file;
    try {
      file = launcher.getCanonicalFile();
    }
    catch (IOException e) {
      return null;
    }
    for (File dir = file.getParentFile(); dir != null; dir = dir.getParentFile()) {
      if (new File(dir, "package.json").isFile()) {
        return dir;
      }
    }
    return null;
  }
}
