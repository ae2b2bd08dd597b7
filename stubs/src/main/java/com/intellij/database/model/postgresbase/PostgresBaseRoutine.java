// Stand-in for the host: a routine of a PostgreSQL-like model, with its definition texts as the server reports them.
package com.intellij.database.model.postgresbase;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface PostgresBaseRoutine extends BasicRoutine {
  /** The argument list as written in the definition, e.g. "a integer, b text". */
  @Nullable
  default String getArgumentsDefinition() {
    return null;
  }

  @Nullable
  default String getResultsDefinition() {
    return null;
  }

  @Nullable
  default String getLanguageName() {
    return null;
  }

  /** The routine body as given at creation. */
  @Nullable
  default CharSequence getOriginalSourceText() {
    return null;
  }
}
