// Stand-in for the host: a Sybase group of numbered procedures sharing one name.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface SybaseProcedureGroup extends BasicSchemaObject {
  /** The procedures of the group. */
  @NotNull
  default java.util.List<? extends SybaseProcedure> getProcedures() {
    java.util.List<SybaseProcedure> procedures = new java.util.ArrayList<>();
    for (BasicElement e : getChildren()) if (e instanceof SybaseProcedure) procedures.add((SybaseProcedure)e);
    return procedures;
  }
}
