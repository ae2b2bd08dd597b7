// Stand-in for the host: the Ruby engine's JRuby helpers (no SDK is JRuby here).
package org.jetbrains.plugins.ruby.ruby.sdk.jruby;

import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.util.PathMappingSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JRubySdkUtil {
  private JRubySdkUtil() {
  }

  public static boolean isJRubySDK(@Nullable Sdk sdk) {
    return false;
  }

  public static @Nullable String getSourcesPathInJRubyJarFile(@NotNull Sdk sdk, @Nullable PathMappingSettings mappings) {
    return null;
  }

  public static boolean isJRubyGreaterThan17(@NotNull Sdk sdk) {
    return false;
  }

  public static void enableObjectSpaceIfNotOverriddenByUser(
    @NotNull org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyRunConfigurationParams configuration) {
  }
}
