// Stand-in for the host: the Ruby plug-in's reading of interpreter versions (no interpreter runs here).
package org.jetbrains.plugins.ruby.ruby.sdk;

import com.intellij.execution.ExecutionException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.run.RubyRunner;

public final class RubyVersionUtil {
  private RubyVersionUtil() {
  }

  public static @Nullable String getFullVersion(@NotNull RubyRunner runner, @NotNull String interpreterPath, boolean useCache)
    throws ExecutionException {
    return null;
  }

  public static @Nullable String getShortVersion(@NotNull String version) {
    return null;
  }

  public static @Nullable String getPatchLevel(@NotNull String version) {
    return null;
  }
}
