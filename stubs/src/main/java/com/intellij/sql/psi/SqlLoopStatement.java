// Stand-in for the host: a loop statement of a SQL routine (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.NotNull;
import java.util.Collections;
import java.util.Collection;
import com.intellij.psi.PsiElement;

public interface SqlLoopStatement extends SqlStatement {
  @NotNull Collection<SqlStatement> getStatements();

  /** The labels that name the loop. */
  default @NotNull Collection<? extends PsiElement> getLabels() {
    return Collections.emptyList();
  }
}
