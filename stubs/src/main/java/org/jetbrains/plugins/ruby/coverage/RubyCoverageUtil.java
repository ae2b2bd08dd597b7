// Stand-in for the host: the Ruby coverage plug-in's gem checks (no SimpleCov gem, no RCov support here).
package org.jetbrains.plugins.ruby.coverage;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyRunConfiguration;

public final class RubyCoverageUtil {
  private RubyCoverageUtil() {
  }

  public static boolean isSimplecovGemPresent(@NotNull AbstractRubyRunConfiguration<?> configuration, @Nullable Module module, @NotNull Sdk sdk) {
    return false;
  }

  public static boolean isRcovSupported() {
    return false;
  }
}
