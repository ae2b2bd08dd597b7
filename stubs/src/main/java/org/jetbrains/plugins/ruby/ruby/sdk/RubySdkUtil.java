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

  public static boolean isRuby18(@Nullable Sdk sdk) {
    return false;
  }

  /** The SDK-side form of a local path; local SDKs see the path as it is. */
  public static @NotNull String convertToRemote(@NotNull Sdk sdk, @Nullable com.intellij.openapi.module.Module module, @NotNull String localPath) {
    return localPath;
  }

  public static @NotNull RubySdkAdditionalData getRubySdkAdditionalData(@NotNull Sdk sdk) {
    return java.util.Objects.requireNonNull(RubySdkAdditionalData.from(sdk), () -> "No Ruby SDK data in " + sdk.getName());
  }

  public static boolean isMRISdk(@Nullable Sdk sdk) {
    return false;
  }

  public static boolean isWindows(@Nullable Object platform) {
    return false;
  }

  /** The directory of the bundled Ruby stubs. */
  public static @NotNull Path getRubystubsRoot() {
    return Path.of("rubystubs");
  }

  /** The directory of the bundled RBS signatures of all Ruby versions. */
  public static @NotNull Path getRubysigsRoot() {
    return Path.of("rubysigs");
  }
}
