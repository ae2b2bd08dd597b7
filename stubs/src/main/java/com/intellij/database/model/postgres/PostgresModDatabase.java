// Stand-in for the host: a modifiable PostgreSQL database of a model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface PostgresModDatabase extends BasicElement {
  @NotNull
  List<PostgresModForeignDataWrapper> getForeignDataWrappers();
}
