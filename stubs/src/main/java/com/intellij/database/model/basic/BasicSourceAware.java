// Stand-in for the host: a model object defined by source text (view, routine, trigger).
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicSourceAware extends BasicElement {
  @Nullable
  default CharSequence getSourceText() {
    return null;
  }

  /** Whether the source failed to compile in the database. */
  default boolean isInvalid() {
    return false;
  }
}
