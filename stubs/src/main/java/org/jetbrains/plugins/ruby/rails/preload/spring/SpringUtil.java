// Stand-in for the host: the Ruby plug-in's helpers for the Rails Spring preloader.
package org.jetbrains.plugins.ruby.rails.preload.spring;

import org.jetbrains.annotations.NotNull;

import java.util.Map;

public final class SpringUtil {
  private SpringUtil() {
  }

  /** Turns the Spring preloader off for a process started with this environment. */
  public static void disableSpring(@NotNull Map<String, String> env) {
    env.put("DISABLE_SPRING", "1");
  }

  public static @org.jetbrains.annotations.Nullable String getSpringExecutable(
    @org.jetbrains.annotations.Nullable com.intellij.openapi.module.Module module, com.intellij.openapi.projectRoots.Sdk sdk) {
    return null;
  }
}
