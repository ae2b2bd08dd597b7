// Stand-in for the host: the Ruby plug-in's helpers for the Zeus preloader (not installed here).
package org.jetbrains.plugins.ruby.rails.preload.zeus;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.Nullable;

public final class ZeusUtil {
  private ZeusUtil() {
  }

  public static @Nullable String getZeusExecutable(@Nullable Module module, Sdk sdk) {
    return null;
  }
}
