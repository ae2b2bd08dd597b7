// Stand-in for the host: the Ruby SDK type (adds no stub roots here).
package org.jetbrains.plugins.ruby.ruby.sdk;

import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

public abstract class RubySdkType extends com.intellij.openapi.projectRoots.SdkType {
  protected RubySdkType() {
  }

  public @NotNull String createSuggestedSdkName(@org.jetbrains.annotations.Nullable String shortVersion, @org.jetbrains.annotations.Nullable String patchLevel) {
    return "Ruby " + shortVersion + (patchLevel != null ? "-" + patchLevel : "");
  }

  public boolean isValidInterpreter(@NotNull java.io.File file, boolean isWindows) {
    return false;
  }

  public void setupSdkPaths(@NotNull Sdk sdk) {
  }

  public static void addRubyStubsUrls(@NotNull Set<String> urls, @NotNull Sdk sdk) {
  }
}
