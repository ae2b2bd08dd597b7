// Stand-in for the host: the description of a DBMS's database model (its kinds and properties).
package com.intellij.database.model;

import com.intellij.database.Dbms;
import org.jetbrains.annotations.NotNull;

public class MetaModel {
  public final @NotNull Dbms dbms;

  public MetaModel(@NotNull Dbms dbms) {
    this.dbms = dbms;
  }

  /** The kinds on the way from the kind up to the root, one list per way; this host knows none. */
  public @NotNull com.intellij.util.containers.JBIterable<java.util.List<ObjectKind>> getPathsToRoot(@NotNull ObjectKind kind) {
    return com.intellij.util.containers.JBIterable.empty();
  }
}
