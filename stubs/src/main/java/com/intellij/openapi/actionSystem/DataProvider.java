// Stand-in for the host: answers data requests by key name.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DataProvider {
  @Nullable Object getData(@NotNull String dataId);
}
