// Stand-in for the host: the definition of a variable or parameter of a SQL routine (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.NotNull;

public interface SqlVariableDefinition extends SqlDefinition {
  @NotNull String getName();

  @Nullable SqlExpression getInitializer();
}
