// Stand-in for the host: a search path of a console session (older form): object paths, the current one first.
package com.intellij.database.vfs;

import com.intellij.database.model.MetaModel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SearchPath {
  private final List<ObjectPath> myElements;

  private SearchPath(@NotNull List<ObjectPath> elements) {
    myElements = elements;
  }

  public static @Nullable SearchPath of(@Nullable ObjectPath path) {
    return path == null ? null : new SearchPath(Collections.singletonList(path));
  }

  public static @Nullable SearchPath of(@Nullable List<ObjectPath> paths) {
    return paths == null || paths.isEmpty() ? null : new SearchPath(new ArrayList<>(paths));
  }

  public @NotNull ObjectPath getCurrent() {
    return myElements.get(0);
  }

  public static @NotNull List<ObjectPath> getElements(@Nullable SearchPath path) {
    return path == null ? Collections.emptyList() : path.myElements;
  }

  public static @Nullable String serialize(@Nullable SearchPath path) {
    return null;
  }

  public static @Nullable SearchPath deserializeList(@Nullable String text, @NotNull MetaModel metaModel) {
    return null;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SearchPath && ((SearchPath)o).myElements.equals(myElements);
  }

  @Override
  public int hashCode() {
    return myElements.hashCode();
  }
}
