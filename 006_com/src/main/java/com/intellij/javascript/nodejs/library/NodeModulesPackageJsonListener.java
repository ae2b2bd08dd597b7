package com.intellij.javascript.nodejs.library;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * Told by the node_modules directory manager when the package.json of a package inside node_modules
 * is added, removed or changed.
 */
@FunctionalInterface
public interface NodeModulesPackageJsonListener {
  void onPackageJsonChanged(@NotNull String packageName, @NotNull VirtualFile packageJson, @NotNull ChangeType changeType);

  enum ChangeType {
    ADDED, REMOVED, CONTENT_CHANGED
  }
}
