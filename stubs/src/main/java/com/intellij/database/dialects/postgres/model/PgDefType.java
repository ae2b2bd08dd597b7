// Stand-in for the host: a user-defined type of the PostgreSQL model.
package com.intellij.database.dialects.postgres.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.model.DasUserDefinedType;

import java.util.List;

public interface PgDefType extends DasUserDefinedType {
  /** The labels of an enum type; empty for other types. */
  @NotNull List<String> getLabels();
}
