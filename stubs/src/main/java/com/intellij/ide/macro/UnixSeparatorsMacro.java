// Stand-in for the host: the $UnixSeparators(...)$ macro, which gives its argument with forward slashes; alone it has no value.
package com.intellij.ide.macro;

import org.jetbrains.annotations.NotNull;

public class UnixSeparatorsMacro extends Macro {
  @Override
  public @NotNull String getName() {
    return "UnixSeparators";
  }
}
