// Stand-in for the host: the Ruby plug-in's display text of an SDK.
package org.jetbrains.plugins.ruby.ruby.ui;

import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;

public final class RubySdkRenderer {
  private RubySdkRenderer() {
  }

  public static @NotNull String getSdkText(@NotNull Sdk sdk) {
    return sdk.getName();
  }
}
