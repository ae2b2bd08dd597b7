// Stand-in for the host: an SDK kind that runs Java (its VM and tools).
package com.intellij.openapi.projectRoots;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JavaSdkType {
  @Nullable String getToolsPath(@NotNull Sdk sdk);

  @NotNull String getVMExecutablePath(@NotNull Sdk sdk);
}
