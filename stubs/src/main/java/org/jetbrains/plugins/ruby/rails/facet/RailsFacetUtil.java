// Stand-in for the host: the Ruby plug-in's Rails facet settings of a module (its Rails application folder is the content
// root whose config folder holds environment.rb or database.yml).
package org.jetbrains.plugins.ruby.rails.facet;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public final class RailsFacetUtil {
  public static @Nullable VirtualFile getRailsAppHomeDir(@Nullable Module module) {
    if (module == null) return null;
    for (VirtualFile root : ModuleRootManager.getInstance(module).getContentRoots()) {
      VirtualFile config = root.findChild("config");
      if (config != null && (config.findChild("environment.rb") != null || config.findChild("database.yml") != null)) return root;
    }
    return null;
  }

  public static @Nullable String getRailsAppHomeDirPathUrl(@Nullable Module module) {
    VirtualFile home = getRailsAppHomeDir(module);
    return home == null ? null : home.getUrl();
  }

  public static boolean hasRailsSupport(@Nullable Module module) {
    return getRailsAppHomeDir(module) != null;
  }

  public static @Nullable String getRailsAppHomeDirPath(@Nullable Module module) {
    VirtualFile home = getRailsAppHomeDir(module);
    return home == null ? null : home.getPath();
  }

  /** The standard paths of the module's Rails application (none without one). */
  public static @Nullable org.jetbrains.plugins.ruby.rails.facet.configuration.StandardRailsPaths getRailsAppPaths(@Nullable Module module) {
    String url = getRailsAppHomeDirPathUrl(module);
    return url == null ? null : new org.jetbrains.plugins.ruby.rails.facet.configuration.StandardRailsPaths(url);
  }
}
