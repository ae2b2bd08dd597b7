// Stand-in for the host: looks gems up in an SDK or module (finds none here).
package org.jetbrains.plugins.ruby.gem.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.gem.GemInfo;

public final class GemSearchUtil {
  private GemSearchUtil() {
  }

  public static @Nullable GemInfo findGem(@Nullable Module module, @Nullable Sdk sdk, @NotNull String gemName) {
    return null;
  }
}
