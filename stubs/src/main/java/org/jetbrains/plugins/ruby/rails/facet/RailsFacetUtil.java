// Stand-in for the host: the Ruby plug-in's Rails facet settings of a module.
package org.jetbrains.plugins.ruby.rails.facet;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public final class RailsFacetUtil {
  public static @Nullable VirtualFile getRailsAppHomeDir(@Nullable Module module) {
    return null;
  }

  public static @Nullable String getRailsAppHomeDirPathUrl(@Nullable Module module) {
    return null;
  }

  public static boolean hasRailsSupport(@Nullable Module module) {
    return false;
  }

  public static @Nullable String getRailsAppHomeDirPath(@Nullable Module module) {
    return null;
  }

  /** The standard paths of the module's Rails application; the stand-in host knows no Rails application. */
  public static @Nullable org.jetbrains.plugins.ruby.rails.facet.configuration.StandardRailsPaths getRailsAppPaths(@Nullable Module module) {
    return null;
  }
}
