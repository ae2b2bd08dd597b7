// Stand-in for the host: the base of an SDK kind.
package com.intellij.openapi.projectRoots;

import org.jetbrains.annotations.NotNull;

public abstract class SdkType implements SdkTypeId {
  public @NotNull String getPresentableName() {
    return getName();
  }
}
