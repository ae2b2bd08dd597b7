// Stand-in for the host: a routine of a database model.
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface DasRoutine extends DasObject {
  enum Kind { FUNCTION, PROCEDURE }

  @NotNull
  Kind getRoutineKind();
}
