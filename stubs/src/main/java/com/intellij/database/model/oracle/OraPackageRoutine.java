// Stand-in for the host: a routine of an Oracle package.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface OraPackageRoutine extends OraRoutine {
  /** The package the routine belongs to. */
  @Nullable
  OraPackage getPackage();
}
