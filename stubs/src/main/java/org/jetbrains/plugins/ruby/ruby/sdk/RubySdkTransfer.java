// Stand-in for the host: moves files between this machine and a remote Ruby SDK (no SDK is remote here).
package org.jetbrains.plugins.ruby.ruby.sdk;

import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RubySdkTransfer {
  @NotNull String getTmpPath();

  @NotNull String getFileSeparator();

  static @Nullable RubySdkTransfer from(@Nullable Sdk sdk) {
    return null;
  }
}
