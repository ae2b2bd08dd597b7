// Stand-in for the host: the Ruby engine's SDK helpers (no Ruby SDK is configured here).
package org.jetbrains.plugins.ruby.ruby.sdk;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Path;

public final class RubySdkUtil {
  private RubySdkUtil() {
  }

  public static @Nullable Sdk findRubySdk(@NotNull Project project) {
    return null;
  }

  public static @NotNull Path getRubysigsDir(@NotNull Sdk sdk) {
    return Path.of(String.valueOf(sdk.getHomePath()), "rubysigs");
  }
}
