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
}
