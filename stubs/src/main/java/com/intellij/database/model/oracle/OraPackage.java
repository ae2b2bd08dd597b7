// Stand-in for the host: an Oracle package.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface OraPackage extends BasicSchemaObject {
  /** The routines the package declares. */
  @NotNull
  default java.util.List<? extends OraPackageRoutine> getRoutines() {
    java.util.List<OraPackageRoutine> routines = new java.util.ArrayList<>();
    for (BasicElement e : getChildren()) if (e instanceof OraPackageRoutine) routines.add((OraPackageRoutine)e);
    return routines;
  }
}
