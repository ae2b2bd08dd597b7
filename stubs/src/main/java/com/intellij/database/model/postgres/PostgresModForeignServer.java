// Stand-in for the host: a modifiable PostgreSQL foreign server of a model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicIdentifiedElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface PostgresModForeignServer extends BasicIdentifiedElement {
  @NotNull
  List<PostgresModUserMapping> getUserMappings();
}
