// Stand-in for the host: the Ruby plug-in's helpers for Rails preloaders (none runs here).
package org.jetbrains.plugins.ruby.rails.preload;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.testing.PreloadedTestRunConfiguration;
import org.jetbrains.plugins.ruby.testing.SupportedTestFramework;

/**
 * Both helpers have empty bodies, so no preloader gets set or shown.
 */
public final class PreLoadUtil {
  private PreLoadUtil() {
  }

  public enum PreLoadServer { None, DRb, Zeus, Spring }

  public static void setPreloadServersIfRunning(@Nullable Module module, SupportedTestFramework framework,
                                                PreloadedTestRunConfiguration configuration) {
  }

  public static void showDebuggingInfo(@Nullable Project project, PreLoadServer server) {
  }
}
