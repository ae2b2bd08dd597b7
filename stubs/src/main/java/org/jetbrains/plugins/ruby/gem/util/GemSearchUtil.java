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

  /** The first of the gems with that name (and that version, unless null). */
  public static @Nullable GemInfo findGem(@NotNull java.util.Collection<GemInfo> gems, @NotNull String gemName, @Nullable String version) {
    for (GemInfo gem : gems) {
      if (gemName.equals(gem.getName()) && (version == null || version.equals(gem.getVersion()))) return gem;
    }
    return null;
  }

  public static @Nullable GemInfo findGemEx(@Nullable Module module, @NotNull String gemName) {
    return null;
  }

  public static @Nullable GemInfo findGem(@Nullable Module module, @NotNull String gemName) {
    return null;
  }
}
