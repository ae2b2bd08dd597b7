// Stand-in for the host: the path of a database object: its name and kind, and the path of its parent.
package com.intellij.database.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;

import java.util.Objects;

public final class ObjectPath {
  public final @NotNull String name;
  public final @NotNull ObjectKind kind;
  public final @Nullable ObjectPath parent;

  private ObjectPath(@NotNull String name, @NotNull ObjectKind kind, @Nullable ObjectPath parent) {
    this.name = name;
    this.kind = kind;
    this.parent = parent;
  }

  public static @NotNull ObjectPath create(@NotNull String name, @NotNull ObjectKind kind) {
    return new ObjectPath(name, kind, null);
  }

  /** The path of the object and its parents (the model's root left out), or null without an object. */
  public static @Nullable ObjectPath of(@Nullable DasObject object) {
    if (object == null || object.getKind() == ObjectKind.ROOT) return null;
    return new ObjectPath(object.getName(), object.getKind(), of(object.getDasParent()));
  }

  public @NotNull ObjectPath append(@NotNull String name, @NotNull ObjectKind kind) {
    return new ObjectPath(name, kind, this);
  }

  public @Nullable ObjectPath getParent() {
    return parent;
  }

  /** The nearest path of the kind, this one included unless strict. */
  public @Nullable ObjectPath findParent(@NotNull ObjectKind kind, boolean strict) {
    for (ObjectPath p = strict ? parent : this; p != null; p = p.parent) {
      if (p.kind == kind) return p;
    }
    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ObjectPath)) return false;
    ObjectPath p = (ObjectPath)o;
    return name.equals(p.name) && kind == p.kind && Objects.equals(parent, p.parent);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, kind, parent);
  }

  @Override
  public String toString() {
    return parent == null ? name : parent + "." + name;
  }

  public @NotNull String getName() {
    return name;
  }

  public @NotNull String getDisplayName() {
    return name;
  }
}
