// Stand-in for the host: the kind of an SDK.
package com.intellij.openapi.projectRoots;

import org.jetbrains.annotations.NotNull;

public interface SdkTypeId {
  @NotNull String getName();
}
