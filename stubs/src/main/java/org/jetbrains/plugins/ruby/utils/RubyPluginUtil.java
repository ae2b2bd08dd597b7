// Stand-in for the Ruby plug-in: plug-in level helpers.
package org.jetbrains.plugins.ruby.utils;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class RubyPluginUtil {
  private RubyPluginUtil() {
  }

  /** A disposable that lives as long as the project and the plug-in: here, the project itself. */
  public static @NotNull Disposable getUnloadAwareDisposable(@NotNull Project project) {
    return project;
  }
}
