// Stand-in for the host: a Sass extension that a Ruby gem brings, with the functions it adds.
package org.jetbrains.plugins.sass.extensions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.gem.GemDependency;

import java.util.Collection;

public abstract class GemSassExtension extends SassExtension {
  public abstract String getName();

  protected abstract GemDependency getDependency();

  public abstract @NotNull Collection<SassExtensionFunctionInfo> getCustomFunctions();

  /** The added function of this name, if any. */
  public @Nullable SassExtensionFunctionInfo findCustomFunctionByName(@NotNull String functionName) {
    for (SassExtensionFunctionInfo function : getCustomFunctions()) {
      if (function.getName().equals(functionName)) return function;
    }
    return null;
  }

  public abstract @NotNull Collection<String> getRubyModulesWithFunctionExtensions();
}
