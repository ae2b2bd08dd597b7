// Stand-in for the host: finds model objects by qualified name.
package com.intellij.database.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.model.DasModel;
import com.intellij.database.model.DasObject;
import com.intellij.database.vfs.ObjectPath;
import com.intellij.util.containers.JBIterable;

public final class QNameUtil {
  /** The objects at the path; this host's models hold none that can be found. */
  public static @NotNull JBIterable<DasObject> findByPath(@NotNull DasModel model, @NotNull ObjectPath path) {
    return JBIterable.empty();
  }

  /** The objects of the model at the path: the chain of names and kinds from the top down. */
  public static @NotNull JBIterable<com.intellij.database.model.basic.BasicElement> findByPath(@NotNull com.intellij.database.model.basic.BasicModel model, @Nullable com.intellij.database.util.ObjectPath path) {
    if (path == null || model.getRoot() == null) return JBIterable.empty();
    return JBIterable.from(model.traverser(false)).filter(e -> path.equals(com.intellij.database.util.ObjectPath.of(e)));
  }

  /** The object's name qualified by its parents' names (the model root left out), joined by dots. */
  public static @NotNull String getQualifiedName(@Nullable DasObject object) {
    StringBuilder sb = new StringBuilder();
    for (DasObject o = object; o != null && o.getKind() != com.intellij.database.model.ObjectKind.ROOT; o = o.getDasParent()) {
      sb.insert(0, sb.length() == 0 ? o.getName() : o.getName() + ".");
    }
    return sb.toString();
  }

  public static @NotNull String getQualifiedName(@Nullable DasObject object, @NotNull com.intellij.database.dialects.DatabaseDialect dialect) {
    return getQualifiedName(object);
  }
}
