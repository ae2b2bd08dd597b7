// Stand-in for the host: the kind and names of a database object.
package com.intellij.database.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.model.ObjectKind;

import java.util.List;

public final class ObjectPath {
  public final ObjectKind kind;
  public final List<String> names;

  public ObjectPath(@NotNull ObjectKind kind, @NotNull List<String> names) {
    this.kind = kind;
    this.names = names;
  }
}
