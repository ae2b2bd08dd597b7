// Stand-in for the host: an SDK (here a Ruby interpreter with its gems).
package com.intellij.openapi.projectRoots;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Sdk {
  @NotNull String getName();

  default @Nullable String getHomePath() {
    return null;
  }

  default @Nullable SdkAdditionalData getSdkAdditionalData() {
    return null;
  }

  default @org.jetbrains.annotations.Nullable SdkTypeId getSdkType() {
    return null;
  }
}
