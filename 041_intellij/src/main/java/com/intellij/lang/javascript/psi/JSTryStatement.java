package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A try statement with its catch blocks and finally block. */
public interface JSTryStatement extends JSStatement {
  /** The resource where it is an expression, or null. */
  @Nullable
  JSExpression getResourceExpression();

  /** The resource where it is declared, or null. */
  @Nullable
  JSVarStatement getVarDeclaration();

  /** The try block. */
  @Nullable
  JSStatement getStatement();

  @NotNull
  JSCatchBlock[] getAllCatchBlocks();

  @Nullable
  JSStatement getFinallyStatement();
}
