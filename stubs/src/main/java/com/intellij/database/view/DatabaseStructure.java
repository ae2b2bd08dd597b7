// Stand-in for the host: the structure of the database views tree.
package com.intellij.database.view;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.model.DasObject;

public final class DatabaseStructure {
  /** The node shown for the object when single-child namespaces are collapsed: the lone namespace below it, if any. */
  public static @NotNull DasObject getTopSingleRoot(@NotNull DasObject object, @NotNull DatabaseViewOptions options) {
    DasObject single = DbImplUtil0.singleNamespace(object);
    return single == null ? object : single;
  }

  private static final class DbImplUtil0 {
    static DasObject singleNamespace(DasObject object) {
      java.util.List<? extends DasObject> children = object.getDasChildren(null).toList();
      return children.size() == 1 && children.get(0) instanceof com.intellij.database.model.DasNamespace ? children.get(0) : null;
    }
  }
}
