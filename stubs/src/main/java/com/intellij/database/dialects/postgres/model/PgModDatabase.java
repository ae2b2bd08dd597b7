// Stand-in for the host: a modifiable PostgreSQL database of a database model.
package com.intellij.database.dialects.postgres.model;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface PgModDatabase {
  long getIntrospectionStateNumber();

  void setIntrospectionStateNumber(long stateNumber);

  @NotNull List<? extends PgModForeignDataWrapper> getForeignDataWrappers();
}
