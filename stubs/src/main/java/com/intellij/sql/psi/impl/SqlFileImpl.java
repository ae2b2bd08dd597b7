// Stand-in for the host: the SQL language engine's file PSI (only its fake definitions are used).
package com.intellij.sql.psi.impl;

import com.intellij.database.model.DasObject;
import com.intellij.sql.psi.SqlDefinition;
import com.intellij.sql.psi.SqlFile;
import com.intellij.util.containers.JBIterable;
import org.jetbrains.annotations.NotNull;

public abstract class SqlFileImpl implements SqlFile {
  /** An object defined by several statements of a file, e.g. a package spec and body. */
  public abstract static class FakeDefinition implements DasObject {
    public abstract @NotNull JBIterable<SqlDefinition> delegates();
  }
}
