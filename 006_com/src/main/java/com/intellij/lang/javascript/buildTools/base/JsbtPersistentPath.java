package com.intellij.lang.javascript.buildTools.base;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A node of a task tree named by the persistent ids of the nodes from the root (or from a buildfile node) down to it, so
 * that selection and collapsed nodes survive a reload of the tree.
 */
public final class JsbtPersistentPath {
  private final List<String> myIds;

  public JsbtPersistentPath(@NotNull List<String> ids) {
    myIds = List.copyOf(ids);
  }

  @NotNull
  public List<String> getIds() {
    return myIds;
  }

  @NotNull
  public JsbtPersistentPath createChildPath(@NotNull String childId) {
    List<String> ids = new ArrayList<>(myIds);
    ids.add(childId);
    return new JsbtPersistentPath(ids);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof JsbtPersistentPath && myIds.equals(((JsbtPersistentPath)o).myIds);
  }

  @Override
  public int hashCode() {
    return myIds.hashCode();
  }

  @Override
  public String toString() {
    return String.join("/", myIds);
  }
}
