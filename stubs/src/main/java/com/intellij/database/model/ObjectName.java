// Stand-in for the host: an object name together with whether it is quoted.
package com.intellij.database.model;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

public final class ObjectName {
  public final String name;
  public final boolean quoted;

  public ObjectName(@NotNull String name, boolean quoted) {
    this.name = name;
    this.quoted = quoted;
  }

  @Contract("null -> null; !null -> !null")
  public static @Nullable ObjectName quoted(@Nullable String name) {
    return name == null ? null : new ObjectName(name, true);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ObjectName && ((ObjectName)o).name.equals(name) && ((ObjectName)o).quoted == quoted;
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, quoted);
  }

  @Override
  public String toString() {
    return quoted ? '"' + name + '"' : name;
  }

  public static @Nullable ObjectName plain(@Nullable String name) {
    return name == null ? null : new ObjectName(name, false);
  }
}
