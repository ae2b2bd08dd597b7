// Stand-in for the host: the SQL language engine's element type of a whole SQL file of one dialect.
package com.intellij.sql.psi.stubs;

import com.intellij.lang.Language;
import com.intellij.psi.tree.IFileElementType;
import org.jetbrains.annotations.NotNull;

public class SqlFileElementType extends IFileElementType {
  public SqlFileElementType(@NotNull String debugName, @NotNull Language dialect) {
    super(debugName, dialect);
  }
}
