// Stand-in for the host: the Ruby SDK type (adds no stub roots here).
package org.jetbrains.plugins.ruby.ruby.sdk;

import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

public final class RubySdkType {
  private RubySdkType() {
  }

  public static void addRubyStubsUrls(@NotNull Set<String> urls, @NotNull Sdk sdk) {
  }
}
