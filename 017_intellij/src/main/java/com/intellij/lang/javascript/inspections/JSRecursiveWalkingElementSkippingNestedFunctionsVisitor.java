package com.intellij.lang.javascript.inspections;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * Walks a tree without entering the functions inside it, whose bodies run later, not where they
 * are written. Arrow functions are entered unless skipLambdas says otherwise.
 */
public class JSRecursiveWalkingElementSkippingNestedFunctionsVisitor extends JSRecursiveWalkingElementVisitor {
  /** Whether arrow functions are skipped too. */
  protected boolean skipLambdas() {
    return false;
  }

  @Override
  public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
  }

  @Override
  public void visitJSFunctionExpression(@NotNull JSFunctionExpression node) {
    if (node.isArrowFunction() && !skipLambdas()) super.visitJSFunctionExpression(node);
  }
}
