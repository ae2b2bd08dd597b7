// Stand-in for the host: the kind and names of a database object.
package com.intellij.database.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.model.ObjectKind;

import java.util.List;

public final class ObjectPath {
  public final ObjectKind kind;
  public final List<String> names;
  public final List<String> path;

  public ObjectPath(@NotNull ObjectKind kind, @NotNull List<String> names) {
    this.kind = kind;
    this.names = names;
    this.path = names;
  }

  /** The path of a namespace or object: its kind and the names from the top down (the model's root left out). */
  public static @Nullable ObjectPath of(@Nullable com.intellij.database.model.DasObject object) {
    if (object == null || object.getKind() == ObjectKind.ROOT) return null;
    java.util.LinkedList<String> names = new java.util.LinkedList<>();
    for (com.intellij.database.model.DasObject o = object; o != null && o.getKind() != ObjectKind.ROOT; o = o.getDasParent()) names.addFirst(o.getName());
    return new ObjectPath(object.getKind(), names);
  }

  public @NotNull String getName() {
    return path.isEmpty() ? "" : path.get(path.size() - 1);
  }

  public @NotNull String getDisplayName() {
    return String.join(".", path);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ObjectPath && ((ObjectPath)o).kind == kind && ((ObjectPath)o).path.equals(path);
  }

  @Override
  public int hashCode() {
    return kind.hashCode() * 31 + path.hashCode();
  }

  @Override
  public String toString() {
    return getDisplayName();
  }
}
