// Stand-in for the host: the path of a database object inside the source storage: its kind and names.
package com.intellij.database.dataSource.srcStorage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.model.DasObject;

import java.util.List;

public final class DbSrcPath {
  private final String myKind;
  private final List<String> myNames;

  public DbSrcPath(@NotNull String kind, @NotNull List<String> names) {
    myKind = kind;
    myNames = names;
  }

  public @NotNull String getKind() {
    return myKind;
  }

  public @NotNull List<String> names() {
    return myNames;
  }

  /** What tells apart objects with the same kind and names (e.g. overloaded routines); this host keeps none. */
  public static @Nullable String getDisambiguator(@Nullable DasObject object) {
    return null;
  }

  public @Nullable String getDisambiguator() {
    return null;
  }

  /** The path of a model object: its kind and the names from its top parent down (the root left out). */
  public static @NotNull DbSrcPath of(@NotNull DasObject object) {
    java.util.LinkedList<String> names = new java.util.LinkedList<>();
    for (DasObject o = object; o != null && o.getKind() != com.intellij.database.model.ObjectKind.ROOT; o = o.getDasParent()) names.addFirst(o.getName());
    return new DbSrcPath(object.getKind().code(), names);
  }
}
