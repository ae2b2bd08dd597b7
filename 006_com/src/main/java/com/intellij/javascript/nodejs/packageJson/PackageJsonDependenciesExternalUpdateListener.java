package com.intellij.javascript.nodejs.packageJson;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

/** Told when an external update of package.json dependencies starts and when it finishes. */
public interface PackageJsonDependenciesExternalUpdateListener {
  void externalUpdateStarted(@Nullable VirtualFile packageJson);

  void externalUpdateFinished(@Nullable VirtualFile packageJson);
}
