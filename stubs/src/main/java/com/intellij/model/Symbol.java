// Stand-in for the host: a model-level symbol (a named thing code can declare and reference).
package com.intellij.model;

import org.jetbrains.annotations.NotNull;

public interface Symbol {
  @NotNull Pointer<? extends Symbol> createPointer();
}
