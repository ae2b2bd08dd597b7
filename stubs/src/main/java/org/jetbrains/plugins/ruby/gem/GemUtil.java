// Stand-in for the host: the Ruby plug-in's gem queries of a module (none here).
package org.jetbrains.plugins.ruby.gem;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each gem check answers false; the script path is null and the gem paths are empty.
 */
public final class GemUtil {
  public static boolean isGemOrRailsPluginSupportProbablyEnabled(@NotNull Module module, @NotNull Sdk sdk, String @NotNull [] gemNames, String @NotNull [] pluginNames) {
    return false;
  }

  public static boolean isGemOrRailsPluginSupportEnabled(@NotNull Module module, String @NotNull [] gemNames, String @NotNull [] pluginNames) {
    return false;
  }

  public static @Nullable String getGemExecutableRubyScriptPath(@Nullable Module module, @NotNull Sdk sdk, @NotNull String gemName, @NotNull String executable) {
    return null;
  }

  public static @NotNull java.util.Collection<String> getGemPaths(@NotNull Sdk sdk) {
    return java.util.List.of();
  }
}
