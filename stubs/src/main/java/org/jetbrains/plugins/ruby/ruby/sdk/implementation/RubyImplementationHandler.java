// Stand-in for the host: the Ruby engine's view of an interpreter implementation (an empty load path here).
package org.jetbrains.plugins.ruby.ruby.sdk.implementation;

import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface RubyImplementationHandler {
  @NotNull List<String> getLoadPath();

  static @NotNull RubyImplementationHandler notNullFrom(@NotNull Sdk sdk) {
    return List::of;
  }
}
