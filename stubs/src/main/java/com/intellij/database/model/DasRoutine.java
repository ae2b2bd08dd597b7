// Stand-in for the host: a routine of a database model.
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface DasRoutine extends DasObject {
  enum Kind { FUNCTION, PROCEDURE }

  @NotNull
  Kind getRoutineKind();

  /**
   * No arguments unless an implementation overrides it.
   */
  default @NotNull Iterable<? extends DasArgument> getArguments() {
    return java.util.Collections.emptyList();
  }

  default @Nullable DasArgument getReturnArgument() {
    return null;
  }

  default @Nullable String getPackageName() {
    return null;
  }
}
