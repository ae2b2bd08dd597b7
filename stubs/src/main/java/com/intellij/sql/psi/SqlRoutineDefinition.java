// Stand-in for the host: the definition of a SQL routine (function, procedure, trigger body) (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import java.util.List;
public interface SqlRoutineDefinition extends SqlDefinition {
  @NotNull List<? extends SqlElement> getArguments();

  @Nullable SqlElement getBody();
}
