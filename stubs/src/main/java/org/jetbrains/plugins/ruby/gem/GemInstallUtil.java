// Stand-in for the host: the Ruby plug-in's gem installer (nothing is installed here).
package org.jetbrains.plugins.ruby.gem;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Both install methods do nothing: no gem is installed and the onFinish callback is never run.
 */
public final class GemInstallUtil {
  private GemInstallUtil() {
  }

  public static void installAndAddGemsInBackground(@NotNull Sdk sdk, @Nullable Module module, @NotNull List<GemDependency> gems,
                                                   boolean firstTime, boolean modal, @Nullable Runnable onFinish,
                                                   @NotNull Map<String, String> environment) {
  }

  public static void installGemsRequirements(@NotNull Sdk sdk, @Nullable Module module, @NotNull List<GemDependency> gems,
                                             boolean firstTime, boolean modal, boolean includeDevelopment, boolean force,
                                             boolean showProgress, @Nullable Runnable onFinish, @NotNull Map<GemDependency, String> errors) {
  }
}
