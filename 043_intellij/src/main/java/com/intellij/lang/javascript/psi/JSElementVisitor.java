package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

/** A visitor of the JavaScript syntax tree: each visit goes on to the visit of the element's wider kind. */
public class JSElementVisitor extends PsiElementVisitor {
  public void visitJSElement(@NotNull JSElement node) {
    visitElement(node);
  }

  public void visitJSExpression(@NotNull JSExpression node) {
    visitJSElement(node);
  }

  public void visitJSObjectLiteralExpression(@NotNull JSObjectLiteralExpression node) {
    visitJSExpression(node);
  }

  public void visitJSBinaryExpression(@NotNull JSBinaryExpression node) {
    visitJSExpression(node);
  }

  public void visitJSGeneratorExpression(@NotNull JSGeneratorExpression node) {
    visitJSExpression(node);
  }
}
