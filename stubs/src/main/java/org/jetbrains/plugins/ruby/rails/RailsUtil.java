// Stand-in for the host: the Ruby plug-in's Rails helpers.
package org.jetbrains.plugins.ruby.rails;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RailsUtil {
  public static @Nullable String getRailsScriptExecutablePath(@NotNull Module module, @NotNull String scriptName) {
    return null;
  }

  public static boolean isRails3OrNewerApplication(@Nullable Module module) {
    return false;
  }
}
