// Stand-in for the host: the Ruby plug-in's gem dialogs and messages.
package org.jetbrains.plugins.ruby.gem.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.gem.GemDependency;

import java.util.Map;
import java.util.stream.Collectors;

public final class GemUiUtil {
  private GemUiUtil() {
  }

  /** One line per failed gem, "name: error"; null when nothing failed. */
  public static @Nullable String buildInstallErrorsText(@NotNull Map<GemDependency, String> errors) {
    if (errors.isEmpty()) return null;
    return errors.entrySet().stream().map(e -> e.getKey().getName() + ": " + e.getValue()).collect(Collectors.joining("\n"));
  }
}
