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

  /** The kinds that may contain the kind; this host knows none. */
  public @NotNull com.intellij.util.containers.JBIterable<ObjectKind> getParentKinds(@NotNull ObjectKind kind) {
    return com.intellij.util.containers.JBIterable.empty();
  }

  /** The kinds the kind may contain; this host knows none. */
  public @NotNull com.intellij.util.containers.JBIterable<ObjectKind> getChildKinds(@NotNull ObjectKind kind) {
    return com.intellij.util.containers.JBIterable.empty();
  }

  /** The kinds of the top-level namespaces; this host knows none. */
  public @NotNull com.intellij.util.containers.JBIterable<ObjectKind> getRootNamespaceKinds() {
    return com.intellij.util.containers.JBIterable.empty();
  }

  /** The description of the kind with the code, or null when the model does not hold such objects; this host knows none. */
  public @org.jetbrains.annotations.Nullable Object findKind(@NotNull String code) {
    return null;
  }
}
