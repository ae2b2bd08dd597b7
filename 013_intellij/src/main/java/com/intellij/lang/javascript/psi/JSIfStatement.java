/*
 * An if statement that offers its then and else branches both directly and through the thenable
 * element view.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/** An if statement, with or without else. */
public interface JSIfStatement extends JSStatement, JSThenableElement<JSStatement> {
  @Nullable
  JSStatement getThen();

  @Nullable
  JSStatement getElse();

  @Override
  default JSStatement getThenBranch() {
    // Null when the branch is missing.
    return getThen();
  }

  @Override
  default JSStatement getElseBranch() {
    return getElse();
  }
}
