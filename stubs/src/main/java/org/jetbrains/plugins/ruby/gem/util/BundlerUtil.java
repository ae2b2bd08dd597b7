// Stand-in for the host: the Ruby plug-in's Bundler helpers (no Gemfile is found here).
package org.jetbrains.plugins.ruby.gem.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BundlerUtil {
  private BundlerUtil() {
  }

  public static @Nullable VirtualFile getBundlerFile(@NotNull Module module) {
    return null;
  }

  public static @Nullable VirtualFile getBundlerLockFile(@NotNull Module module) {
    return null;
  }
}
