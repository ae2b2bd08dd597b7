// Stand-in for the host: the search path of a session: the object paths names resolve in, the current one first.
package com.intellij.database.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SearchPath {
  public final @NotNull List<ObjectPath> elements;

  private SearchPath(@NotNull List<ObjectPath> elements) {
    this.elements = elements;
  }

  public static @Nullable SearchPath of(@Nullable ObjectPath current) {
    return current == null ? null : new SearchPath(Collections.singletonList(current));
  }

  public static @Nullable SearchPath of(@Nullable List<ObjectPath> elements) {
    return elements == null || elements.isEmpty() ? null : new SearchPath(new ArrayList<>(elements));
  }

  public @NotNull ObjectPath getCurrent() {
    return elements.get(0);
  }

  public static @Nullable ObjectPath getCurrent(@Nullable SearchPath path) {
    return path == null ? null : path.getCurrent();
  }

  public static @NotNull List<ObjectPath> getElements(@Nullable SearchPath path) {
    return path == null ? Collections.emptyList() : path.elements;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SearchPath && ((SearchPath)o).elements.equals(elements);
  }

  @Override
  public int hashCode() {
    return elements.hashCode();
  }

  @Override
  public String toString() {
    return elements.toString();
  }
}
