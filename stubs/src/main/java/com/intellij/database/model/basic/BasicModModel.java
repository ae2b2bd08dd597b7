// Stand-in for the host: a modifiable database model.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;

import java.util.function.Consumer;

public interface BasicModModel {
  /** Runs the change on the model's root; this stand-in's models hold no root. */
  default <R extends BasicModRoot> void modify(@NotNull Class<R> rootClass, @NotNull Consumer<? super R> change) {
  }
}
