// Stand-in for the host: the Ruby plug-in's RVM helpers (no RVM is found here).
package org.jetbrains.plugins.ruby.rvm;

import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

public final class RVMSupportUtil {
  private RVMSupportUtil() {
  }

  public static @NotNull String getDistName(@NotNull String fileName) {
    return fileName;
  }

  public static @NotNull String getRubyExecutableName(@NotNull String fileName) {
    return "ruby";
  }

  public static @Nullable String getGemsetName(@NotNull String fileName) {
    return null;
  }

  public static @NotNull String getGemsetSuffix(@NotNull String gemsetName) {
    return "@" + gemsetName;
  }

  public static @Nullable SdkType getRubySdkType(@NotNull String fileName) {
    return null;
  }

  public static @NotNull Collection<String> determineSdkRootsPaths(@NotNull Sdk sdk) {
    return List.of();
  }
}
