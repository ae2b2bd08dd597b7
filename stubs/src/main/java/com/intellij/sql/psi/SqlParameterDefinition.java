// Stand-in for the host: a parameter definition of a SQL routine (SQL language engine).
package com.intellij.sql.psi;

import com.intellij.database.model.DasArgument;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SqlParameterDefinition extends SqlDefinition {
  @NotNull DasArgument.Direction getArgumentDirection();

  @Nullable SqlExpression getInitializer();
}
