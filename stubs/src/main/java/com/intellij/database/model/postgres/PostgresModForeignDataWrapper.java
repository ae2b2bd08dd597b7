// Stand-in for the host: a modifiable PostgreSQL foreign-data wrapper of a model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicIdentifiedElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface PostgresModForeignDataWrapper extends BasicIdentifiedElement {
  @NotNull
  List<PostgresModForeignServer> getForeignServers();
}
