// Stand-in for the host: a BEGIN ... END block of statements (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.NotNull;
import java.util.List;
import java.util.Arrays;
import com.intellij.psi.PsiElement;

public interface SqlBlockStatement extends SqlStatement {
  /** The statements and declarations of the block, in order. */
  default @NotNull List<? extends PsiElement> getBlockElements() {
    return Arrays.asList(getChildren());
  }
}
